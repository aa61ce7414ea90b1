/*
 * Callbacks a host supplies to WebView, including repaint requests, the window rect used for
 * sizing, home and menu actions, load start and stop notices, and hooks for download, SMS, login
 * and files.
 */
package com.valdedex.webcore.page;

import android.graphics.Rect;

import com.valdedex.webcore.platform.IntRect;

import java.util.HashMap;

public interface WebViewClient {
	void open(String url, String target);
	void repaint(IntRect rect);
	void setUserData(HashMap<String, String> userData);
	void didStartLoading();
	void didStopLoading();
	void download(String url, String filename, String contentType);
	void sendSMS(String account, String name, String body);
	void Login(String str);
	void openorcloseMenu();
	Rect windowRect();
	String getDownLoadPath();
	void checkFile();
	void goHome();
}
