/*
 * Wraps one GET request over HttpURLConnection. The caller sets the URL and a listener; submit
 * then opens the connection, going through the mobile APN proxy when ProxyConfig reports one, adds
 * device and login headers, connects, and calls the listener on the same thread. The listener
 * reads the result through getStatusCode, getStatusSuccess and getResponseInputStream, which all
 * use the connection kept in mConnection, so they work only after submit. cancel disconnects that
 * same connection.
 */
package com.alleto.net;

import com.alleto.ApplicationInfo;
import com.alleto.UserData;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class HttpRequest {
	private String mUrl;
	private String mData;
	private HttpURLConnection mConnection;
	HttpRequestListener mListener;
	private static Thread mThread = null;
	
	public HttpRequest(HttpRequestListener listener) {
		mListener = listener;
	}
	
	public void setUrl(String url) {
		mUrl = url;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	public void setPostData() {
		
	}
	
	public void setGetData(String data) {
		mData = data;
	}
	
	public String getData() {
		return mData;
	}
	
	public void setListener(HttpRequestListener listener) {
		mListener = listener;
	}
	
	public void submit() throws Exception {
		URL url = new URL(mUrl);
		HttpURLConnection conn = null;
		// Uses ProxyConfig's last update result as it stands; nothing is refreshed here.
		if (ProxyConfig.isValid()) {
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ProxyConfig.host(),ProxyConfig.port()));
			conn = (HttpURLConnection)(url.openConnection(proxy));
		}
		else
			conn = (HttpURLConnection)(url.openConnection());
		mConnection = conn;
		conn.setDoInput(true);
		// Both timeouts are 45 seconds; going past either one throws from connect or from a later
		// read.
		conn.setConnectTimeout(45000);
		conn.setReadTimeout(45000);
		
		// Redirects are not followed, so a 3xx reply reaches the listener as it is and
		// getStatusSuccess reports false for it.
		conn.setInstanceFollowRedirects(false);
		// Asking for gzip is why getResponseInputStream checks Content-Encoding and unwraps gzip
		// bodies.
		conn.setRequestProperty("Accept-Encoding", "gzip,deflate");
		conn.setRequestProperty("accept", "*/*");
		conn.setRequestProperty("User-Agent", "Alleto/3.00");
		conn.setRequestProperty("Version",ApplicationInfo.VERSION_CODE);
		String imei = ApplicationInfo.getImei();
		if(imei != null){
			conn.setRequestProperty("imei", imei);
		}
		String screenSize = ApplicationInfo.getScreenSize();
		if(screenSize != null){
			conn.setRequestProperty("ScreenSize",screenSize);
		}
		// Login headers are added only while UserData's login flag is set, for example after load
		// has filled UserData.
		if(UserData.getLogin()){
			conn.setRequestProperty("X-UserID",UserData.getUserID());
			conn.setRequestProperty("X-UserName",UserData.getUserName());
			conn.setRequestProperty("X-Password",UserData.getPassword());
			conn.setRequestProperty("X-CustomerID",UserData.getCustomerID());
		}
		conn.setRequestMethod("GET");
		// This system property applies to the whole process, not just this request.
		System.setProperty("http.keepAlive","false");
		conn.connect();
		// The listener runs inside submit, so anything it throws leaves submit as well.
		mListener.onHttpResponse(this);
	}
	
	public void cancel() {
		if (mConnection != null)
			mConnection.disconnect();
	}
	
	public int getStatusCode() {
		// Stays 0 when reading the response code throws an IOException.
		int status = 0;
		try {
			status = mConnection.getResponseCode();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return status;
		
	}
	
	public boolean getStatusSuccess() {
		 boolean returnValue = false;
		 
		 try {
			 int code = mConnection.getResponseCode();
			 // Only 2xx codes count: 204 gives true, 304 gives false, and any exception also
			 // leaves false.
			 returnValue = code >= 200 && (code < 300);
		 } catch(Exception ex) {
		 }
		 
		 return returnValue;
	}
	
	public InputStream getResponseInputStream() throws IOException {
		String contentEncoding = mConnection.getHeaderField("Content-Encoding");
		// Only gzip is unwrapped; deflate or any other encoding is returned as the raw stream.
		if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip"))
			return new GZIPInputStream (mConnection.getInputStream());
		else
			return mConnection.getInputStream();
	}
}
