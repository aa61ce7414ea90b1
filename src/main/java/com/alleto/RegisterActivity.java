/*
 * Creates an account and logs the new user in. register checks the form locally, then sends the
 * request on a new thread; onHttpResponse parses the reply and posts a single code to mHandler.
 * The handler runs on the main thread and, on success, reuses LoginActivity.saveLogin with
 * remember and auto login off, then returns RESULT_OK, which LoginActivity turns into loginDone.
 */
package com.alleto;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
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

import com.alleto.net.HttpRequest;
import com.alleto.net.HttpRequestListener;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 用户注册。A registered user is logged in at once and the screen returns RESULT_OK.
 */
public class RegisterActivity extends Activity implements HttpRequestListener {
	/**
	 * The same scheme as LoginActivity: REGISTER_FAILED is any reply whose message is not "0", and
	 * REGISTER_ERROR covers network failures and unreadable replies.
	 */
	private static final int REGISTER_OK = 0;
	private static final int REGISTER_FAILED = 1;
	private static final int REGISTER_ERROR = 2;

	private EditText mUserName;
	private EditText mPassword;
	private EditText mConfirm;
	private EditText mEmail;
	private ProgressDialog mDialog;
	private String mUid;
	private String mCustomerID;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The progress dialog goes away for every outcome.
			if (mDialog != null)
				mDialog.cancel();
			switch (msg.what) {
			case REGISTER_OK:
				// Stores the new user as logged in, without a remembered password and without auto
				// login.
				LoginActivity.saveLogin(RegisterActivity.this, mUid, mCustomerID, mUserName.getText().toString(),
						mPassword.getText().toString(), false, false);
				Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
				setResult(RESULT_OK);
				finish();
				break;
			case REGISTER_FAILED:
				Toast.makeText(RegisterActivity.this, "用户名已被注册", Toast.LENGTH_SHORT).show();
				break;
			case REGISTER_ERROR:
				Toast.makeText(RegisterActivity.this, "注册失败，请检查网络", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			setContentView(R.layout.register_land);
		else
			setContentView(R.layout.register_port);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		((TextView) findViewById(R.id.title)).setText("用户注册");

		mUserName = (EditText) findViewById(R.id.userText);
		mPassword = (EditText) findViewById(R.id.pass);
		mConfirm = (EditText) findViewById(R.id.pass_confirm);
		mEmail = (EditText) findViewById(R.id.email);

		Button commit = (Button) findViewById(R.id.commit);
		commit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				register();
			}
		});
	}

	private void register() {
		final String userName = mUserName.getText().toString();
		final String password = mPassword.getText().toString();
		final String email = mEmail.getText().toString();
		String message = null;
		// The checks run in order and only the first failure is shown: empty name, empty password,
		// mismatched confirmation, then email.
		if (userName.length() == 0)
			message = "用户名不能为空";
		else if (password.length() == 0)
			message = "密码不能为空";
		else if (!password.equals(mConfirm.getText().toString()))
			message = "两次输入的密码不一致";
		else if (email.indexOf('@') <= 0)
			message = "邮箱格式不正确";
		if (message != null) {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			return;
		}
		mDialog = new ProgressDialog(this);
		mDialog.setMessage("注册中...");
		mDialog.setIndeterminate(true);
		mDialog.show();
		// Any exception while building or submitting the request becomes REGISTER_ERROR.
		new Thread() {
			public void run() {
				try {
					HttpRequest request = new HttpRequest(RegisterActivity.this);
					// Each value is URL-encoded as UTF-8, so characters such as & or spaces stay
					// inside their parameter.
					request.setUrl(ApplicationInfo.getUrl() + "/ws/user/register?username="
							+ URLEncoder.encode(userName, "utf-8") + "&password=" + URLEncoder.encode(password, "utf-8")
							+ "&email=" + URLEncoder.encode(email, "utf-8"));
					request.submit();
				} catch (Exception e) {
					mHandler.sendEmptyMessage(REGISTER_ERROR);
				}
			}
		}.start();
	}

	/**
	 * Runs on the request's thread. Message "0" carries the new uid and customerid; any other
	 * message means the name is taken.
	 */
	public void onHttpResponse(HttpRequest request) {
		// Starts as an error, so a failed status or a parse exception reports REGISTER_ERROR.
		int what = REGISTER_ERROR;
		try {
			if (request.getStatusSuccess()) {
				JSONObject json = LoginActivity.readJson(request.getResponseInputStream());
				if (json.getString("message").equals("0")) {
					mUid = json.getString("uid");
					mCustomerID = json.getString("customerid");
					what = REGISTER_OK;
				} else
					what = REGISTER_FAILED;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// cancel runs in finally, whatever the outcome, before the message is posted.
			request.cancel();
		}
		// Exactly one message is posted per response.
		mHandler.sendEmptyMessage(what);
	}
}
