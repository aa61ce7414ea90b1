/*
 * Builds and opens HTTP connections for GET and POST requests, adding fixed client headers and,
 * when the user is logged in, account headers. Each call to get or post replaces the single shared
 * connection field, so close and getResponseInputStream always act on the most recent request. A
 * GET may be sent through the configured proxy, while a POST always goes directly to the URL it is
 * given. Failures are printed rather than thrown, and the connection field is returned as it
 * stands.
 */
package com.alleto;

import com.alleto.net.ProxyConfig;
import com.valdedex.webcore.platform.FormData;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class Connect{
	/**
	 * Shared by get, post, close and getResponseInputStream, so a second request must not start
	 * before the first one's response has been read.
	 */
	private HttpURLConnection mConnection;
	private String m_proxy;
	private String m_port;

	public  HttpURLConnection  get(String  urlstring )
	{
		URL url = null;
		try {
			String host = null;
			ProxyConfig.update();
			boolean withproxy = ProxyConfig.isValid();

			if(withproxy)
			{
				String u = urlstring.substring(7);
				int a = u.indexOf("/");
				host = u.substring(0, a);
				u = u.substring(a+1, u.length());
				String newurl = "http://"+ ProxyConfig.host() + ":"+ ProxyConfig.port() +"/"+ u;
				url = new URL(newurl);

			}
			else{
				url = new URL(urlstring); 
			}
			// Declare objects for getting data
			mConnection = (HttpURLConnection) url.openConnection(); 
			mConnection.setDoInput(true); 
			mConnection.setConnectTimeout(45000);
			mConnection.setReadTimeout(45000);
			// Redirect responses come back to the caller unfollowed, so their status and headers
			// can be read directly.
			mConnection.setInstanceFollowRedirects(false);

			// The original host travels in this header because the request URL now names the
			// proxy.
			if(withproxy)
				mConnection.setRequestProperty("X-Online-Host", host);
			mConnection.setRequestProperty("Accept-Encoding", "gzip,deflate");
			mConnection.setRequestProperty("accept", "*/*");
			mConnection.setRequestProperty("User-Agent", "Alleto/3.00");
			mConnection.setRequestProperty("Version",ApplicationInfo.VERSION_CODE);
			if(UserData.getLogin())
			{
				mConnection.setRequestProperty("X-UserID",UserData.getUserID());
				mConnection.setRequestProperty("X-UserName",UserData.getUserName());
				mConnection.setRequestProperty("X-Password",UserData.getPassword());
				mConnection.setRequestProperty("X-CustomerID",UserData.getCustomerID());
			}
			String imei = ApplicationInfo.getImei();
			if(imei != null ){
				mConnection.setRequestProperty("imei",imei );
			}
		    String screenSize = ApplicationInfo.getScreenSize();
			if(screenSize !=null ){
				mConnection.setRequestProperty("ScreenSize",screenSize );
			}
            // This sets a JVM-wide system property, so it affects every HttpURLConnection in the
            // process, not just this one.
            System.setProperty("http.keepAlive","false");
			mConnection.setRequestMethod("GET");
			mConnection.connect(); 
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mConnection;
	} 

	
	public HttpURLConnection post(String urlstring,FormData params,String contentType)
	{
		URL url = null;
		DataOutputStream output = null;
		String paramsStr;
		try {
			url = new URL(urlstring);

			// Declare objects for getting data
			mConnection = (HttpURLConnection) url.openConnection(); 
			mConnection.setDoInput(true);
			mConnection.setDoOutput(true);
			mConnection.setConnectTimeout(45000);
			mConnection.setReadTimeout(45000);
			mConnection.setInstanceFollowRedirects(false);
			mConnection.setRequestProperty("Accept-Encoding", "gzip,deflate");
			mConnection.setRequestProperty("accept", "*/*");
			mConnection.setRequestProperty("User-Agent", "Alleto/3.00");
			if(UserData.getLogin())
			{
				mConnection.setRequestProperty("X-UserID",UserData.getUserID());
				mConnection.setRequestProperty("X-UserName",UserData.getUserName());
				mConnection.setRequestProperty("X-Password",UserData.getPassword());
				mConnection.setRequestProperty("X-CustomerID",UserData.getCustomerID());
			}
			System.setProperty("http.keepAlive","false");
			mConnection.setRequestMethod("POST");
			
			// The form body is written only after connect, through the connection's output stream.
			// writeBytes keeps just the low byte of each char.
			mConnection.connect(); 
			paramsStr = params.flattenToString();
			
			output = new DataOutputStream(mConnection.getOutputStream());
			
			output.writeBytes(paramsStr);
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Flushing and closing here sends the body even when an earlier step failed after the
			// stream was opened.
			if (output != null) {
				try {
					output.flush();
					output.close();
				} catch (IOException e) {
				e.printStackTrace();
				}
			}
		}
		return mConnection;
	} 
    
    /**
     * A get or post must run first; otherwise the connection field is null.
     */
    public void close()
    {
    	mConnection.disconnect();
    }
    
    /**
     * Checks the connection it is given, not the field, and a missing Content-Encoding header
     * counts as not gzipped.
     */
    public boolean isGzipped(HttpURLConnection urlconn) {
    	return ((urlconn.getHeaderField("Content-Encoding") != null ? 
    	urlconn.getHeaderField("Content-Encoding")
    	.equalsIgnoreCase("gzip") : false));
    }
    
    public InputStream getResponseInputStream() throws IOException
    {
    	// Only a gzip encoding is unwrapped; any other value returns the raw stream.
    	String encoding = mConnection.getHeaderField("Content-Encoding");
        if (encoding != null && encoding.equalsIgnoreCase("gzip"))
        	return new GZIPInputStream(mConnection.getInputStream());
        else 
        	return mConnection.getInputStream();
    }
}
