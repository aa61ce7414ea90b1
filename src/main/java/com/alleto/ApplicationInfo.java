/*
 * Static store for app-wide values: a version code, the portal base url, and the device id and
 * screen size, which init fills from a context.
 */
package com.alleto;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

public class ApplicationInfo {
	public static final String VERSION_CODE = "0000007310";
	private static final String mUrl= "http://portal.example";
	private static String mImei;
	private static String mScreenSize;
	
	/**
	 * Must run before getImei or getScreenSize, which return null until then. The context must be
	 * an Activity because readScreenSize casts it.
	 */
	public static void init(Context context) {
		readImei(context);
		readScreenSize(context);
	}
	
	public static String getImei() {
		return mImei;
	}
	public static String getScreenSize() {
		return mScreenSize;
	}

	/**
	 * Returns the fixed portal base; callers append paths such as /news/index.xhtml.
	 */
	public static String getUrl() {
		return mUrl;
	}
	
	// 获取用户imei串码
	private static void readImei(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		mImei = telephonyManager.getDeviceId();
	}

	// 获取用户屏幕大小尺寸
	private static void readScreenSize(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		// Formats the size as width*height in pixels; for example, a 480 by 800 display gives
		// "480*800".
		mScreenSize = new StringBuilder(String.valueOf(dm.widthPixels)).append(
				"*").append(dm.heightPixels).toString();
	}
}
