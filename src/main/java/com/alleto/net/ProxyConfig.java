/*
 * Caches the proxy host and port of the preferred mobile APN in static fields. init stores the
 * context and runs update; isValid, host and port return only the result of the last update, so
 * update must run again for a network change to take effect. HttpRequest reads these values to
 * decide whether to use a proxy.
 */
package com.alleto.net;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

public class ProxyConfig {
	private static Context mContext;
	private static boolean mValid = false;
	private static String mHost;
	private static int mPort;
	
	public static void init(Context context) {
		mContext = context;
		update();
	}
	
	public static void update() {
		ConnectivityManager manager = (ConnectivityManager)(mContext.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo info = manager.getActiveNetworkInfo();
		// Only a mobile network goes through its APN's proxy; wifi also carries extra info.
		if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE && info.getExtraInfo() != null) {
			Uri uri = Uri.parse("content://telephony/carriers/preferapn");
			Cursor cr = mContext.getContentResolver().query(uri, null, null, null, null);
			cr.moveToFirst();
			int column = cr.getColumnIndex("apn");
			if (column != -1) {
				cr.getString(column);
			}
			column = cr.getColumnIndex("proxy");
			if (column != -1) {
				mHost = cr.getString(column);
			}
			
			column = cr.getColumnIndex("port");
			if (column != -1) {
				mPort = cr.getInt(column);
			}
			
			// Needs a non-empty host and a non-zero port: host "" with port 80 gives false. The
			// fields aren't cleared before the query, so a missing column leaves the earlier value
			// in place.
			mValid = mHost != null && mPort != 0 && mHost.length() != 0;
			cr.close();

		}
		else
			mValid = false;
	}
	
	public static boolean isValid() {
		return mValid;
	}
	
	public static String host() {
		return mHost;
	}
	
	public static int port() {
		return mPort;
	}
	
	public static String hostAndPort() {
		return mHost + ":" + mPort;
	}
}
