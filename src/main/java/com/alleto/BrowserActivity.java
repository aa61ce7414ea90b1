/*
 * Hosts an MzBrowser for the page named by the "url" extra and registers this activity as the
 * engine's WebViewClient, so the engine calls back here to open links, report loading, read login
 * data, queue downloads, send SMS, ask for login and pick a file. The screens started for a result
 * (child browser, login, file picker) all come back through onActivityResult, which uses the
 * request code to choose what to do. mLoginUrl carries the page to reopen across the login round
 * trip.
 */
package com.alleto;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alleto.transfer.DownLoadTaskManager;
import com.valdedex.webcore.page.WebViewClient;
import com.valdedex.webcore.platform.IntRect;

import java.util.HashMap;

/**
 * Shows the page at the "url" extra in MzBrowser, with a toolbar, and answers the engine's calls.
 */
public class BrowserActivity extends Activity implements WebViewClient {
	/**
	 * Request codes tell the returning screens apart; onActivityResult treats any OK code other
	 * than login and file as a child browser.
	 */
	private static final int REQUEST_BROWSER = 1;
	private static final int REQUEST_LOGIN = 2;
	private static final int REQUEST_FILE = 3;

	private MzBrowser mBrowser;
	private ProgressBar mProgress;
	private TextView mTitle;
	private View mMenuBar;
	/**
	 * Set by Login just before LoginActivity starts, and opened again only when that login returns
	 * RESULT_OK.
	 */
	private String mLoginUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.browser);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.browser_title);
		mTitle = (TextView) findViewById(R.id.loading_text);
		mProgress = (ProgressBar) findViewById(R.id.progressbar);
		mMenuBar = findViewById(R.id.menu_bar);

		mBrowser = (MzBrowser) findViewById(R.id.mzbrowser);
		// The listener is set before openUrl, so didStartLoading for the first page already
		// reaches the toolbar.
		mBrowser.mzview().setWebViewClientListener(this);
		// getExtras is not null-checked, so this activity must be started with a "url" extra.
		mBrowser.openUrl(getIntent().getExtras().getString("url"));

		((ImageButton) findViewById(R.id.back)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mBrowser.goBack();
			}
		});
		((ImageButton) findViewById(R.id.forward)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mBrowser.goForward();
			}
		});
		((ImageButton) findViewById(R.id.menu)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mBrowser.stop();
			}
		});
		((ImageButton) findViewById(R.id.load)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mBrowser.reload();
			}
		});
		((ImageButton) findViewById(R.id.home)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void open(String url, String target) {
		// "_blank" opens a nested BrowserActivity for a result, whose RESULT_OK onActivityResult
		// passes up the chain; any other target goes to whatever app views the URL. A null target
		// throws here.
		if (target.equals("_blank"))
			startActivityForResult(new Intent(this, BrowserActivity.class).putExtra("url", url), REQUEST_BROWSER);
		else
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public void repaint(IntRect rect) {
	}

	public void setUserData(HashMap<String, String> map) {
		// While logged out the map is left unchanged, so the page sees no "logined" key at all.
		if (UserData.getLogin()) {
			map.put("userId", UserData.getUserID());
			map.put("username", UserData.getUserName());
			map.put("userPassword", UserData.getPassword());
			map.put("userCustomerId", UserData.getCustomerID());
			map.put("logined", "true");
		}
	}

	public void didStartLoading() {
		mProgress.setVisibility(View.VISIBLE);
		mTitle.setText("页面加载中,请稍后");
	}

	public void didStopLoading() {
		mProgress.setVisibility(View.INVISIBLE);
		// Once loading ends, the title bar switches from the loading message to the loaded
		// document's title.
		mTitle.setText(mBrowser.mzview().view().document().title());
	}

	public void download(String url, String path, String title) {
		// The toast shows only when DownLoadTaskManager.download returns non-null.
		if (DownLoadTaskManager.download(url, path, title) != null)
			Toast.makeText(this, "成功添加任务到下载列表，点击菜单任务管理查看", Toast.LENGTH_SHORT).show();
	}

	public void sendSMS(String address, String content, String mode) {
		// A null address yields a bare "smsto:" URI with no recipient.
		Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (address == null ? "" : address)));
		sms.putExtra("sms_body", content);
		startActivity(sms);
	}

	public void Login(String url) {
		mLoginUrl = url;
		startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_LOGIN);
	}

	public void openorcloseMenu() {
		// Anything not VISIBLE, INVISIBLE included, becomes VISIBLE; VISIBLE becomes GONE, so the
		// hidden bar takes no space.
		mMenuBar.setVisibility(mMenuBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	public Rect windowRect() {
		return null;
	}

	public String getDownLoadPath() {
		return Settings.getDownLoadPath();
	}

	public void checkFile() {
		Intent intent = new Intent(this, FileManagerActivity.class);
		intent.setAction("com.alleto.utils.GET_FILE");
		startActivityForResult(intent, REQUEST_FILE);
	}

	public void goHome() {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result changes nothing; mLoginUrl stays as it was.
		if (resultCode != RESULT_OK)
			return;
		// After a successful login the page that asked for it is opened again, and setUserData now
		// fills in the user fields.
		if (requestCode == REQUEST_LOGIN)
			mBrowser.openUrl(mLoginUrl);
		else if (requestCode == REQUEST_FILE)
			mBrowser.setUpLoadFilePath(data.getStringExtra("path"));
		else
			setResult(RESULT_OK);
	}
}
