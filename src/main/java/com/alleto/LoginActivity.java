/*
 * Logs a user in against the server and records the session. login checks the fields, shows a
 * progress dialog and sends the request on a new thread; onHttpResponse parses the reply, stores
 * uid and customer id in fields and posts a single code to mHandler, so every UI step and
 * saveLogin run on the main thread. saveLogin, shared with RegisterActivity, writes the session to
 * UserData, the user database and preferences. loginDone then opens the screen named by the
 * intent's action, and a successful registration from here ends in loginDone too.
 */
package com.alleto;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alleto.net.HttpRequest;
import com.alleto.net.HttpRequestListener;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 用户登录。A login started for a gated action (the intent's action) goes on to that action's
 * screen, then returns RESULT_OK.
 */
public class LoginActivity extends Activity implements HttpRequestListener {
	private static final int REQUEST_REGISTER = 1;
	/**
	 * Codes posted to mHandler; LOGIN_ERROR covers network failures and unreadable replies.
	 */
	private static final int LOGIN_OK = 0;
	private static final int LOGIN_FAILED = 1;
	private static final int LOGIN_ERROR = 2;

	private EditText mUserName;
	private EditText mPassword;
	private CheckBox mRememberPassword;
	private CheckBox mAutoLogin;
	private ProgressDialog mDialog;
	/**
	 * Written by onHttpResponse before LOGIN_OK is posted and read by the handler, so the message
	 * post orders the write before the read.
	 */
	private String mUid;
	private String mCustomerID;

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch
	 * views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The progress dialog goes away for every outcome.
			if (mDialog != null)
				mDialog.cancel();
			switch (msg.what) {
			case LOGIN_OK:
				// The field values are read when the reply arrives, not when the request was sent.
				saveLogin(LoginActivity.this, mUid, mCustomerID, mUserName.getText().toString(),
						mPassword.getText().toString(), mRememberPassword.isChecked(), mAutoLogin.isChecked());
				loginDone();
				break;
			case LOGIN_FAILED:
				Toast.makeText(LoginActivity.this, "用户名或密码错误", Toast.LENGTH_SHORT).show();
				break;
			case LOGIN_ERROR:
				Toast.makeText(LoginActivity.this, "登录失败，请检查网络", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			setContentView(R.layout.login_land);
		else
			setContentView(R.layout.login_port);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		((TextView) findViewById(R.id.title)).setText("用户登录");

		mUserName = (EditText) findViewById(R.id.username);
		mPassword = (EditText) findViewById(R.id.password);
		mRememberPassword = (CheckBox) findViewById(R.id.check_password);
		mAutoLogin = (CheckBox) findViewById(R.id.check_login);

		// 上次登录的用户，记住密码时填入密码
		SharedPreferences share = getSharedPreferences(ShareUser.SHARE_USER_TAG, Context.MODE_PRIVATE);
		// uid is null when no login has been saved in these preferences.
		String uid = share.getString(ShareUser.SHARE_USER_UID, null);
		mUserName.setText(share.getString(ShareUser.SHARE_USER_USERNAME, ""));
		mAutoLogin.setChecked(share.getBoolean(ShareUser.SHARE_USER_AUTOLOGIN, false));
		// The password is filled in only when remembering was on and the database still holds one
		// for uid; the check box is then set to match.
		if (uid != null && share.getBoolean(ShareUser.SHARE_USER_REMEMBERPASSWORD, false)) {
			String password = new UserDatabaseHelper(this).getRememberPwd(uid);
			if (password != null) {
				mPassword.setText(password);
				mRememberPassword.setChecked(true);
			}
		}

		Button login = (Button) findViewById(R.id.login);
		login.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				login();
			}
		});

		Button register = (Button) findViewById(R.id.register);
		register.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(LoginActivity.this, RegisterActivity.class), REQUEST_REGISTER);
			}
		});
	}

	private void login() {
		final String userName = mUserName.getText().toString();
		final String password = mPassword.getText().toString();
		// The empty checks come before the dialog and the thread, so nothing is sent.
		if (userName.length() == 0) {
			Toast.makeText(this, "用户名不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if (password.length() == 0) {
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		mDialog = new ProgressDialog(this);
		mDialog.setMessage("登录中...");
		mDialog.setIndeterminate(true);
		mDialog.show();
		// Any exception while building or submitting the request becomes LOGIN_ERROR.
		new Thread() {
			public void run() {
				try {
					HttpRequest request = new HttpRequest(LoginActivity.this);
					// Both values are URL-encoded as UTF-8 so that spaces or & cannot break the
					// query: "a b&c" becomes "a+b%26c".
					request.setUrl(ApplicationInfo.getUrl() + "/ws/user/login?username="
							+ URLEncoder.encode(userName, "utf-8") + "&password=" + URLEncoder.encode(password, "utf-8"));
					request.submit();
				} catch (Exception e) {
					mHandler.sendEmptyMessage(LOGIN_ERROR);
				}
			}
		}.start();
	}

	/**
	 * Runs on the request's thread. Message "0" carries uid and customerid; any other message is a
	 * refused login.
	 */
	public void onHttpResponse(HttpRequest request) {
		// Starts as an error, so a failed status or any exception while parsing reports
		// LOGIN_ERROR.
		int what = LOGIN_ERROR;
		try {
			if (request.getStatusSuccess()) {
				JSONObject json = readJson(request.getResponseInputStream());
				// getString throws when a key is missing, which ends in the catch and keeps
				// LOGIN_ERROR.
				if (json.getString("message").equals("0")) {
					mUid = json.getString("uid");
					mCustomerID = json.getString("customerid");
					what = LOGIN_OK;
				} else
					what = LOGIN_FAILED;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// cancel runs in finally, whether parsing succeeded or not, before the message is
			// posted.
			request.cancel();
		}
		// Exactly one message is posted per response.
		mHandler.sendEmptyMessage(what);
	}

	/**
	 * Joins the lines with no separator, which JSON accepts because line breaks are only
	 * whitespace between tokens.
	 */
	static JSONObject readJson(InputStream is) throws Exception {
		StringBuilder builder = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
		for (String s = reader.readLine(); s != null; s = reader.readLine())
			builder.append(s);
		return new JSONObject(builder.toString());
	}

	/**
	 * Sets UserData and keeps the user in the user database and preferences, so that auto login
	 * finds it at the next start. Only one user logs in automatically.
	 */
	static void saveLogin(Context context, String uid, String customerID, String userName, String password,
			boolean rememberPassword, boolean autoLogin) {
		UserData.setUserID(uid);
		UserData.setCustomerID(customerID);
		UserData.setUserName(userName);
		UserData.setPassword(password);
		UserData.setLogin(true);
		UserData.setAutoLogin(autoLogin);
		UserData.setRememberPassword(rememberPassword);
		// An empty string is stored when the password is not remembered.
		UserData.setRememberPwd(rememberPassword ? password : "");

		UserDatabaseHelper database = new UserDatabaseHelper(context);
		// Auto login is cleared for every stored user before this one's flags are written.
		database.updateUserAutoLogin(false);
		// true when a record for uid already exists: that record is updated; otherwise a new one
		// is inserted.
		if (database.getIndividuallyUserData(uid)) {
			database.updateLogined(uid, true);
			database.updateAutoLogin(uid, autoLogin);
			database.updateRememberPwd(uid, rememberPassword, password);
		} else
			database.insertUserData(uid, customerID, userName, password, rememberPassword ? password : "", true,
					autoLogin, rememberPassword);

		// commit writes at once; these keys are what onCreate reads back at the next start.
		context.getSharedPreferences(ShareUser.SHARE_USER_TAG, Context.MODE_PRIVATE).edit()
				.putString(ShareUser.SHARE_USER_UID, uid)
				.putString(ShareUser.SHARE_USER_USERNAME, userName)
				.putString(ShareUser.SHARE_USER_CUSTOMERID, customerID)
				.putBoolean(ShareUser.SHARE_USER_LOGINED, true)
				.putBoolean(ShareUser.SHARE_USER_AUTOLOGIN, autoLogin)
				.putBoolean(ShareUser.SHARE_USER_REMEMBERPASSWORD, rememberPassword)
				.commit();
	}

	/**
	 * Opens the screen that the gated action asked for, then returns RESULT_OK.
	 */
	private void loginDone() {
		String action = getIntent().getAction();
		Intent next = null;
		// The action is matched as a string; an unknown or missing action opens nothing and just
		// returns RESULT_OK.
		if ("com.alleto.mood.login".equals(action))
			next = new Intent(this, PublishmoodActivity.class);
		else if ("com.alleto.camera.login".equals(action))
			next = new Intent(this, CameraActivity.class);
		else if ("com.alleto.upload.login".equals(action))
			next = new Intent(this, FileUploadActivity.class);
		else if ("com.alleto.main.login".equals(action)) {
			Bundle extras = getIntent().getExtras();
			// When both are given, "chat" wins over "url".
			if (extras != null && extras.getBoolean("chat"))
				next = new Intent(this, ChatActivity.class);
			else if (extras != null && extras.getString("url") != null)
				next = new Intent(this, BrowserActivity.class).putExtra("url", extras.getString("url"));
		}
		if (next != null)
			startActivity(next);
		// The caller sees RESULT_OK after the next screen has started; BrowserActivity, for one,
		// then reopens mLoginUrl.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RegisterActivity has already saved the login when it returns OK, so only the routing is
		// left.
		if (requestCode == REQUEST_REGISTER && resultCode == RESULT_OK)
			loginDone();
	}
}
