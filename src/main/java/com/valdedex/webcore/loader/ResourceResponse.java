/*
 * Carries the response fields the loaders read: content length, which ProgressTracker uses as its
 * byte estimate, and content encoding, which ResourceLoader checks for gzip. m_isNull starts true
 * and only setContentLength clears it.
 */
package com.valdedex.webcore.loader;

import java.net.URL;

public class ResourceResponse {	
	protected URL m_url;
	protected String m_locationUrl;
	
	protected String m_mimeType;
	
	protected int m_httpStatusCode;
	protected long m_contentLength;
	protected String m_contentEncoding;
	
	protected String m_textEncodingName;
	protected String m_textWapText;
	
	protected boolean m_isNull;

	public ResourceResponse(){
		m_httpStatusCode = 0;
		m_isNull = true;
	}

	public long contentLength() { return m_contentLength;}

	public String contentEncoding() { return m_contentEncoding;}
	public void setContentLength(long contentLength){
		m_isNull = false;
		m_contentLength = contentLength;
	}
	public void setContentEncoding(String contentEncoding){
		m_contentEncoding = contentEncoding;
	}
	
}
