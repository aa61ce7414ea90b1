/*
 * Describes one fetch: URL, HTTP method, content type, form body, and flags for cookies and upload
 * progress. Both constructors set the method to GET, allow cookies and turn off upload-progress
 * reporting. ResourceLoader.load reads the method, body and content type to choose between POST
 * and GET.
 */
package com.valdedex.webcore.loader;

import com.valdedex.webcore.platform.FormData;

import java.net.URL;

public class ResourceRequest {
	protected String m_contentType;
	protected boolean m_allowCookies;
	protected String m_httpMethod;
	protected FormData m_httpBody;
	protected boolean m_reportUploadProgress;
	protected URL m_url;
	
	/**
	 * Leaves the URL null until setURL is called.
	 */
	public ResourceRequest(){
		m_httpMethod = "GET";
		m_allowCookies = true;
		m_reportUploadProgress = false;
	}
	
	public ResourceRequest(URL url){
		m_url = url;
		m_httpMethod = "GET";
		m_allowCookies = true;
		m_reportUploadProgress = false;
	}
	
	public URL url() {return m_url;}
	public String httpMethod(){ return m_httpMethod;}
	public void setHTTPMethod(String httpMethod){ m_httpMethod = httpMethod;}
	public String httpContentType(){ return m_contentType;}
	public void setHTTPContentType(String httpContentType){ m_contentType = httpContentType;}
	public void setHTTPBody(FormData httpBody){ m_httpBody = httpBody;}	
	public void setURL(URL url){ m_url = url;}
	
	public boolean allowCookies() { return m_allowCookies;}
	public void setAllowCookies(boolean allowCookies) {}
	public boolean reportUploadProgress(){ return m_reportUploadProgress;}
	public void setReportUploadProgress(boolean reportUploadProgress){ m_reportUploadProgress = reportUploadProgress;}
	public FormData httpBody(){ return m_httpBody;}
}
