/*
 * Opens HttpURLConnection objects for GET and POST and attaches cookies, login headers and device
 * headers. Each request connects either directly or through the preferred carrier APN proxy. get
 * and post share one path: isneedproxy loads proxy and port from the telephony carriers provider,
 * and getAPN checks the active network. When both agree and the URL is plain http, the request
 * goes to the proxy with the real host in X-Online-Host. Cookies come from and return to this
 * instance's CookieManager, keyed by that host, and everything reads the static WebView.m_context.
 */
package com.valdedex.webcore.loader;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.valdedex.webcore.page.WebView;
import com.valdedex.webcore.platform.FormData;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

public class HttpResourceConnection {
	
	/**
	 * Written only by isneedproxy. In get and post it runs first in the && expression, so these
	 * are set before the proxy URL is built.
	 */
	private String m_proxy;
	private String m_port;
	private CookieManager m_manager;
	/**
	 * Sent unchanged as the Version request header.
	 */
	private static final String VERSIONCODE = "0000007310";
	
	public HttpResourceConnection(){
		m_manager = new CookieManager();
	}
	public HttpURLConnection get(String urlstring,HashMap<String,String>userData) throws Exception{
		URL url;
		String host ;
		boolean isapn = getAPN(WebView.m_context);
		boolean isneedproxy = isneedproxy() && urlstring.startsWith("http:");	
		if(isneedproxy&&isapn){
			// route through the carrier proxy, passing the real host in X-Online-Host
			URL u = new URL(urlstring);
			host = u.getAuthority();
			String newurl ="http://"+m_proxy+":"+m_port+u.getFile();
			url = new URL(newurl);
		}else{
			url = new URL(urlstring);
			host = url.getHost();
		}
		
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setDoInput(true);
		connection.setConnectTimeout(45*1000);
		connection.setReadTimeout(45*1000);
		connection.setInstanceFollowRedirects(false);
		if(isneedproxy&&isapn)connection.setRequestProperty("X-Online-Host", host);
		connection.setRequestProperty("Accept-Encoding","gzip,deflate");			
		connection.setRequestProperty("accept", "*/*");		
		connection.setRequestProperty("User-Agent", "Alleto/3.00");
		// Login headers are added only when logined is exactly "true". The username is URL-encoded
		// as UTF-8 so it survives in a header.
		String logined = userData.get("logined");
		if(logined!=null&&logined.equals("true")){
			String id = userData.get("userId");
			connection.setRequestProperty("X-UserID", id);
			String username =URLEncoder.encode(userData.get("username"),"utf-8");
			connection.setRequestProperty("X-UserName", username);
			String password = userData.get("userPassword");
			connection.setRequestProperty("X-Password", password);
			String customerId= userData.get("userCustomerId");
			connection.setRequestProperty("X-CustomerID", customerId);
		}
		if(this.m_manager!=null) 
		this.m_manager.setCookies(connection ,host);
		connection.setRequestProperty("Version", VERSIONCODE);
		connection.setRequestProperty("ScreenSize", screenSize());
		connection.setRequestProperty("IMEI", getImei());
		// This system property is process-wide, so it affects every later HttpURLConnection, not
		// just this one.
		System.setProperty("http.keepAlive", "false");
		connection.setRequestMethod("GET");
	
		
		// Only opens the connection; the caller triggers the request and reads the response.
		connection.connect();
		return connection;
	}

	/**
	 * Same routing and headers as get, plus output and content-Type. The caller must write the
	 * body through getOutputStream before reading any response header.
	 */
	public HttpURLConnection post(String urlstring, FormData params, 	String contentType,HashMap<String,String>userData)	throws Exception {
		URL url;
		boolean isapn = getAPN(WebView.m_context);
		boolean isneedproxy = isneedproxy() && urlstring.startsWith("http:");
		String host ;
		if(isneedproxy&&isapn){
			URL u = new URL(urlstring);
			host = u.getAuthority();
			String newurl ="http://"+m_proxy+":"+m_port+u.getFile();
			url = new URL(newurl);
		}else{
			url = new URL(urlstring);
			host = url.getHost();
		}
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setConnectTimeout(45*1000);
		connection.setReadTimeout(45*1000);
		connection.setInstanceFollowRedirects(false);
		if(isneedproxy&&isapn)connection.setRequestProperty("X-Online-Host", host);
		connection.setRequestProperty("Accept-Encoding","gzip,deflate");			
		connection.setRequestProperty("accept", "*/*");	
		String logined = userData.get("logined");
		if(logined!=null&&logined.equals("true")){
			String id = userData.get("userId");
			connection.setRequestProperty("X-UserID", id);
			String username =URLEncoder.encode(userData.get("username"),"utf-8");
			connection.setRequestProperty("X-UserName", username);
			String password = userData.get("userPassword");
			connection.setRequestProperty("X-Password", password);
			String customerId= userData.get("userCustomerId");
			connection.setRequestProperty("X-CustomerID", customerId);
		}
		if(this.m_manager!=null) 
		this.m_manager.setCookies(connection ,host);
		connection.setRequestProperty("User-Agent", "Alleto/3.00");
		connection.setRequestProperty("content-Type", contentType);
		connection.setRequestProperty("Version", VERSIONCODE);
		connection.setRequestProperty("ScreenSize", screenSize());
		connection.setRequestProperty("IMEI", getImei());		
		System.setProperty("http.keepAlive", "false");
		connection.setRequestMethod("POST");
	
		connection.connect();
		return connection;
	}
	
		/**
		 * Reads the preferred APN row; the apn column is read and discarded. Returns true only
		 * when both proxy and port are non-empty strings.
		 */
		private boolean isneedproxy(){
			Uri APN_URI = Uri.parse("content://telephony/carriers/preferapn");	
			Cursor cr=WebView.m_context.getContentResolver().query(APN_URI,null, null,null, null);
			// no preferred APN (e.g. Wi-Fi only): no proxy
			if(cr==null||!cr.moveToFirst()){
				if(cr!=null)cr.close();
				return false;
			}
			int apnIndex = cr.getColumnIndex("apn");
			if(apnIndex!=-1)cr.getString(apnIndex);
			int proxyIndex=cr.getColumnIndex("proxy");
			if(proxyIndex!=-1)m_proxy=cr.getString(proxyIndex);
			int portIndex=cr.getColumnIndex("port");
			if(portIndex!=-1)m_port=cr.getString(portIndex);
			cr.close();
			if(m_proxy!=null&&m_port!=null&&m_proxy.length()!=0&&m_port.length()!=0){
				 return true;
			}else{
				return false;
			}
		}
		/**
		 * True whenever there is an active network whose extra info is non-null; false when
		 * nothing is connected.
		 */
		public   boolean getAPN(Context context)
	     {
	         ConnectivityManager manager = (ConnectivityManager)context
	                 .getSystemService(Context.CONNECTIVITY_SERVICE);
	 
	         NetworkInfo info = manager.getActiveNetworkInfo();
	         boolean isConnected = false;
	      
	     if (info != null)
	     {
	         String apn = info.getExtraInfo();
	         if ( apn != null)
	         {
	    	     isConnected=true;
	         }
	     }
	         
	     
	         return isConnected;
	     }
		/**
		 * Copies cookies from the response into the manager; reading them needs the response
		 * headers, and an IOException is printed rather than thrown.
		 */
		public void getCookies(HttpURLConnection connection, String host){
			try {
				this.m_manager.storeCookies(connection ,host);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		/**
		 * Returns 0 if the app's own package cannot be found.
		 */
		public int getversioncode(){
		    PackageManager getversionmanager = WebView.m_context.getPackageManager();
		    try {
		      PackageInfo pkgInfo = getversionmanager.getPackageInfo(WebView.m_context.getPackageName(), 0);         
		        return pkgInfo.versionCode;
		    } catch (PackageManager.NameNotFoundException e) {
		      return 0;
		    }
		}
	 /**
	  * Gives "width*height" in pixels, such as 480*800. WebView.m_context must be an Activity or
	  * the cast throws.
	  */
	 public String screenSize() {
		  DisplayMetrics dm = new DisplayMetrics();
	      ((Activity) WebView.m_context).getWindowManager().getDefaultDisplay().getMetrics(dm);
	      String screenSize = dm.widthPixels + "*" + dm.heightPixels;
		  return screenSize;
	}
	/**
	 * getDeviceId needs phone-state permission and can return null.
	 */
	public String getImei() {
		TelephonyManager telephonyManager = (TelephonyManager) WebView.m_context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = telephonyManager.getDeviceId();
		return imei;
	}
}
