/*
 * Screen for posting a short text: the submit button URL-encodes the text, places it as the text
 * query parameter of the addrecord URL, and on a new thread reads the reply body, unzipping it
 * when the Content-Encoding header says gzip. A reply of exactly "0" closes the progress dialog
 * and finishes the activity with RESULT_OK; any other reply, an HTTP status outside 200 to 399, or
 * an exception sends a message to mHandler, which cancels the dialog and shows a failure toast on
 * the UI thread. The back button finishes without a result and the clear button empties the text
 * box.
 */
package com.alleto;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

/**
 *  发表心情
 */
public class PublishmoodActivity extends Activity {

    /**
     * Created anew on each submit; both the handler and the worker thread cancel whichever dialog
     * was made last.
     */
    private ProgressDialog mDialog;
    /**
     * Written only by readContentEncoding and read by the worker thread right after.
     */
    private boolean mGzipped;
    
    /**
     * Created during field initialisation on the UI thread, so its toast and dialog cancel run
     * there; every message it gets means failure, whatever its contents.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mDialog.cancel();
            Toast.makeText(PublishmoodActivity.this, "发表心情失败", Toast.LENGTH_SHORT).show();
        }
    };
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        
        setContentView(R.layout.publishmood);
        // The custom title layout can only be set because its window feature was requested before
        // setContentView.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText("写心情");
        final EditText detail = (EditText) findViewById(R.id.detail);
        
        // 返回按钮
        Button back = (Button) findViewById(R.id.back);
        back.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        
        // 提交
        Button submit = (Button) findViewById(R.id.sumbit);
        submit.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                final String text = detail.getText().toString();
                // An empty box only shows a toast; whitespace-only text still counts as content.
                if (text.equals("")) {
                    Toast.makeText(PublishmoodActivity.this, "内容不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    mDialog = new ProgressDialog(PublishmoodActivity.this);
                    mDialog.setMessage("发表中...");
                    mDialog.setIndeterminate(true);
                    // Cancelable lets the user dismiss the dialog, but the request thread keeps
                    // running and may still finish the activity.
                    mDialog.setCancelable(true);
                    mDialog.show();
                    
                    new Thread() {
                        public void run() {
                            // 创建http请求
                            HttpURLConnection conn = null;
                            InputStream inStream = null;
                            GZIPInputStream gzipinStream = null;
                            Message m = new Message();
                            String mzwe = null;
                            String keystr = null;
                            try {
                                // UTF-8 percent-encoding makes the text fit in a query string; for
                                // example, "hi there" becomes "hi+there".
                                keystr = URLEncoder.encode(text, "utf-8");
                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                            }
                            String url = ApplicationInfo.getUrl()
                                    + "/ws/user/addrecord?text=" + keystr;
                            conn = new Connect().get(url);
                            try {
                                // Headers are read before the body so that mGzipped is set when the
                                // stream type is chosen below.
                                readContentEncoding(conn);
                                int code = conn.getResponseCode();
                                // Success and redirect codes are accepted: 200 or 302 read the
                                // body, while 404 or 500 go straight to the failure message.
                                if (code >= 200 && code < 400) {
                                    inStream = conn.getInputStream();
                                    if (mGzipped) {
                                        gzipinStream = new GZIPInputStream(inStream);
                                        mzwe = read(gzipinStream);
                                    } else {
                                        mzwe = read(inStream);
                                    }
                                    // The server signals success with a body of exactly "0" once
                                    // lines are joined; "0\n" reads as "0" and succeeds, while "1"
                                    // fails.
                                    if (mzwe.equals("0")) {
                                        mDialog.cancel();
                                        // The result is set before finish so the caller sees
                                        // RESULT_OK.
                                        setResult(RESULT_OK);
                                        finish();
                                    } else {
                                        mHandler.sendMessage(m);
                                    }
                                } else {
                                    mHandler.sendMessage(m);
                                }
                            } catch (Exception e) {
                                mHandler.sendMessage(m);
                            } finally {
                                // Each close failure also sends the failure message.
                                if (inStream != null) {
                                    try {
                                        inStream.close();
                                    } catch (IOException e1) {
                                        mHandler.sendMessage(m);
                                    }
                                }
                                if (gzipinStream != null) {
                                    try {
                                        gzipinStream.close();
                                    } catch (IOException e1) {
                                        mHandler.sendMessage(m);
                                    }
                                }
                                // Disconnect releases the connection whether the request succeeded
                                // or not.
                                if (conn != null) {
                                    conn.disconnect();
                                }
                            }
                        }
                    }.start();
                    
                }
                
            }
        });
        
        // 清空
        Button clear = (Button) findViewById(R.id.clear);
        clear.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                detail.setText("");
            }
        });
    }
    
    public void readContentEncoding(HttpURLConnection conn) throws Exception {
        
        // With no Content-Encoding header, mGzipped keeps its value from the previous request. Any
        // value other than gzip, compared case-insensitively, means a plain body.
        if (conn.getHeaderField("Content-Encoding") != null) {
            if (conn.getHeaderField("Content-Encoding").equalsIgnoreCase("gzip")) {
                mGzipped = true;
            } else {
                mGzipped = false;
            }
        }

    }
    
    /**
     * Reads the whole body with the platform's default charset and joins the lines without
     * separators, so "a\nb" yields "ab"; an empty body yields an empty string.
     */
    private String read(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(in));
        for (String line = r.readLine(); line != null; line = r.readLine()) {
            sb.append(line);
        }
        return sb.toString();
    }
}
