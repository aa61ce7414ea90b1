/*
 * Runs HTTP GET and POST requests for a ResourceLoader on a worker thread and feeds the response
 * body back to it in chunks. Each request opens a connection through HttpResourceConnection and
 * inspects headers with onHeaderLineurl, reopening the connection once when the content type
 * contains wap.xml. It then stores cookies and hands the connection to ResourceResponseComplete,
 * which streams data through WriteData or follows a redirect. Outcome lives in the m_completed and
 * m_error flags and is reported by posting an empty Message to handler, whose Notify runs on the
 * creating thread. The worker reads m_sURL and the other fields, so a second call on the same
 * instance before the first finishes overwrites them.
 */
package com.valdedex.webcore.loader;

import android.os.Handler;
import android.os.Message;

import com.valdedex.webcore.page.WebSettings;
import com.valdedex.webcore.platform.FormData;
import com.valdedex.webcore.platform.FormDataElement;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public class HttpLoader {
	/**
	 * Only Post assigns m_nMethod; Get never resets it, so after a Post it stays hmPost.
	 */
	private static final int hmGet = 0,hmPost=1;
	private String m_sURL;
	private int m_nMethod;
	private FormData m_pFormData;
	private String m_sEncodingType;
	private HashMap<String, String> mUserData = new HashMap<String, String>();
	/**
	 * Set only after the whole body has been read; Notify checks it before m_error.
	 */
	private boolean m_completed;
	private String m_sContentEncoding;
	private ResourceLoader m_resource;
	private ResourceResponse m_resourceResponse;
	private boolean m_error;
	/**
	 * Set by onHeaderLineurl and never cleared, so once true every later request on this instance
	 * also reconnects.
	 */
	private boolean mWapConnect;
	
	private HttpLoader(){
		
	}
	/**
	 * Each loader gets its own cached thread pool. The handler initializer runs during
	 * construction, so the constructing thread must have a Looper, and Notify later runs there.
	 */
	public HttpLoader(ResourceLoader resource){
		m_resource = resource;		
		m_resourceResponse = new ResourceResponse();
		setExecutorService(Executors.newCachedThreadPool());
	}
	
	/**
	 * Order on the worker: read headers, optionally reconnect, report the response, store cookies,
	 * then read the body. Any exception sets m_error and posts a message, so Notify ends in
	 * didFail.
	 */
	public void Get(final URL url){			
		m_sURL = url.toString();
		addHeads(url);
		mExecutorService.submit(new Runnable() {		
			@Override
			public void run() {
				try {
					// Hands the shared map to the view's client before HttpResourceConnection
					// reads the login fields from it.
					m_resource.view().client().setUserData(mUserData);
					HttpResourceConnection httpResourceConnection=new HttpResourceConnection();
					HttpURLConnection conn =httpResourceConnection.get(m_sURL,mUserData);
					onHeaderLineurl(conn);
					// The first connection only supplies headers; the body comes from the second
					// fetch, which onHeaderLineurl does not inspect again.
					if(mWapConnect==true){
						conn.disconnect();
						conn = httpResourceConnection.get(m_sURL,mUserData);
					}
					
					OnHeadersComplete();				
					// Cookies are stored under the requested host even when the request went
					// through a proxy.
					String host = new URL(m_sURL).getHost();
					httpResourceConnection.getCookies(conn , host);
					ResourceResponseComplete(conn);	
				} catch (Exception e) {
					e.printStackTrace();	
					m_error = true;
					Message message=  new Message();
					handler.sendMessage(message);
				}	
				
			}
		});
	}
	/**
	 * Unlike Get(URL), reports m_resourceResponse through didReceiveResourceResponse before any
	 * reconnect, and skips OnHeadersComplete and cookie storage. The isExpired result is
	 * discarded.
	 */
	public void Get(CachedResource aCachedResource){
		m_sURL = aCachedResource.url().toString();
		addHeads(aCachedResource.url());
		aCachedResource.isExpired();
		mExecutorService.submit(new Runnable() {
		
			@Override
			public void run() {
				try {
					m_resource.view().client().setUserData(mUserData);
					HttpResourceConnection httpResourceConnection=new HttpResourceConnection();
					HttpURLConnection conn =httpResourceConnection.get(m_sURL,mUserData);
					onHeaderLineurl(conn);
					m_resource.didReceiveResourceResponse(m_resourceResponse);
					if(mWapConnect== true){
						conn.disconnect();
						conn =httpResourceConnection.get(m_sURL,mUserData);
					}
					ResourceResponseComplete(conn);
					
				} catch (Exception e) {
					e.printStackTrace();
					m_error  = true;
					Message message=  new Message();
					handler.sendMessage(message);
				}
				
			}
		});
	}
	public void Post(final URL url , final FormData aFormData , final String contentType){
		m_nMethod = hmPost;
		m_sURL = url.toString();
		m_pFormData = aFormData;
		m_sEncodingType= contentType;
		addHeads(url);	
		mExecutorService.submit(new Runnable() {
			
			@Override
			public void run() {
				DataOutputStream out=null;
				try {
					m_resource.view().client().setUserData(mUserData);
					HttpResourceConnection httpResourceConnection=new HttpResourceConnection();
					HttpURLConnection conn =httpResourceConnection.post(m_sURL,m_pFormData,m_sEncodingType,mUserData);
				 	// The body must be written before onHeaderLineurl, because reading headers
				 	// completes the request and no output can follow.
				 	out = new DataOutputStream(conn.getOutputStream());
				 	GetContentData(out);					 			
					onHeaderLineurl(conn);
					if(mWapConnect==true){
						conn.disconnect();
						conn =httpResourceConnection.post(m_sURL,m_pFormData,m_sEncodingType,mUserData);
						out = new DataOutputStream(conn.getOutputStream());
						GetContentData(out);
					}
					OnHeadersComplete();				
					String host = new URL(m_sURL).getHost();
					httpResourceConnection.getCookies(conn , host);					
					ResourceResponseComplete(conn);	
				} catch (Exception e) {
					e.printStackTrace();
					m_error = true;
					Message message=  new Message();
					handler.sendMessage(message);
				}finally{
					if (out!=null) {
				 		 try{
				 			 out.flush(); 
				 			 out.close();
				 		 }catch(IOException e){
				 			e.printStackTrace();
				 			m_error = true;
				 			Message message=  new Message();
							handler.sendMessage(message);
				 		 };
				 	 }
				}
				
			}
		});
	}
	
	
	public void addHeads(URL url){
		WebSettings.useProxy();
	}
	public void ResourceResponseComplete(HttpURLConnection connection){
		InputStream is = null;		 
		BufferedInputStream br = null;
		int responsecode = 0;
		try {
			responsecode = connection.getResponseCode();
		} catch (IOException e) {		
			e.printStackTrace();
			m_error = true;
		} 
		 
		if (responsecode >= 200 && responsecode < 300){
			
			try {
				is = connection.getInputStream();
				if (is != null) {
					// an empty body still ends as (no) data, so the load finishes
					WriteData(new byte[0], 0);
					// The resource's m_gzipDecode flag decides decoding, not the Content-Encoding
					// header. Plain bodies are copied 1024 bytes at a time; gzip bodies 10240 at a
					// time.
					if(!m_resource.m_gzipDecode){
						 byte[] b = new byte[1024];
						 int ch;
						 while((ch = is.read(b))!=-1){
							 	WriteData(b,ch); 
						 }
						 m_completed = true;
					}else{
						GZIPInputStream gzipIn = new GZIPInputStream(is);
						br = new BufferedInputStream(gzipIn);
						if (br != null) {	
							try {					 
								 byte[] b = new byte[10240];
								 int ch;														 
								 while((ch = br.read(b))!=-1){
									    WriteData(b,ch);
								 }	
								 m_completed = true;	
							} catch (IOException e) {							
								e.printStackTrace();							 
								m_error = true;
							}
						}	
					}			 		 
				} else {
					// no body stream: close up without notifying
					return;
				}
			} catch (IOException e1) {
				e1.printStackTrace();
				m_error = true;
	 		} finally { 
	 			try {
					if (is!=null) is.close();
					if (br!=null) br.close();
					if (connection!=null) connection.disconnect();	
				} catch (IOException e) {							
					e.printStackTrace();					
				}
	 			
			}		
		}else{
			if (responsecode == HttpURLConnection.HTTP_MOVED_PERM 
			||responsecode ==HttpURLConnection.HTTP_MOVED_TEMP 
			||responsecode ==HttpURLConnection.HTTP_SEE_OTHER
			||responsecode ==307){
				String location = connection.getHeaderField("location");
				URL newurl=null;
				try {
					newurl=new URL(new URL(m_sURL), location);
					m_resource.view().loader().setURL(newurl);			
				} catch (MalformedURLException e) {
					e.printStackTrace();
					m_error = true;
				}							
				
				if(newurl!=null) 
					Get(newurl);
			}else if(responsecode>=400||responsecode==-1){
				m_error  = true;
			}
		}
		
		Message message=  new Message();
		handler.sendMessage(message);
	}
 
	/**
	 * Only the first nLen bytes of pData are valid. Data is dropped when there is no resource.
	 */
	public void WriteData(byte[] pData ,int nLen){		
		if(m_resource!=null){
			m_resource.didReceiveData(pData , nLen);						 
		}
	}
	
	/**
	 * Every message triggers exactly one Notify, whatever it contains.
	 */
	private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
             super.handleMessage(msg);
             Notify();
        }
   };	
    
	/**
	 * Calling getContentEncoding completes the request. The encoding is copied into the shared
	 * response object before it is reported.
	 */
	public void onHeaderLineurl(HttpURLConnection conn){
		if (conn.getContentEncoding()!=null){
			m_sContentEncoding = conn.getContentEncoding();
			m_resourceResponse.setContentEncoding(m_sContentEncoding);
		}
		String s  = conn.getContentType();
		if(s!=null){
			if(s.contains("wap.xml")){
				mWapConnect=true;
			}	
		}
	}
	
	public void OnHeadersComplete(){
		m_resource.didReceiveResponse(m_resourceResponse);
	}
	/**
	 * Success needs both m_completed and non-null resourceData. If m_completed is set, m_error is
	 * ignored.
	 */
	public void Notify(){
		if(m_resource!=null){			
			if (m_completed){
				if(m_resource.resourceData()!=null)	
					m_resource.didFinishLoading();
			}else{		
				if(m_error)m_resource.didFail();			
			}	
		}
	}
	/**
	 * Text elements are counted with the platform default charset, files by their length on disk.
	 * For example, "a=1" plus a 1000-byte file gives 1003. Returns 0 without form data.
	 */
	public int GetContentLength(){
		if(m_pFormData!=null)
		{
			int nContentLength = 0;
			int n = m_pFormData.elements().size();
			for(int i =0;i<n;i++){
				FormDataElement e = m_pFormData.elements().get(i);
				if(e.m_type == FormDataElement.data){
					byte[] b = e.m_data.getBytes();
					nContentLength+= b.length;
				}else if(e.m_type == FormDataElement.encodedFile){
		            String filename = e.m_filename;
		            File file = new File(filename);
		            nContentLength+= file.length();		 
				}
			}
			return nContentLength;
		}
		return 0;
	}
	/**
	 * Writes elements in list order with no separators between them: text as GBK bytes, files
	 * streamed 10240 bytes at a time. A failure on one element is printed and the remaining
	 * elements are still written.
	 */
	public void GetContentData(DataOutputStream aData){
		if(m_pFormData!=null)
		{
			int n = m_pFormData.elements().size();
			for(int iFormDataIndex =0;iFormDataIndex<n;iFormDataIndex++){
				FormDataElement e = m_pFormData.elements().get(iFormDataIndex);
				if(e.m_type == FormDataElement.data){
					try {
					    byte[] b = e.m_data.getBytes("GBK");
						aData.write(b);	/*write into formdata*/															
					} catch (UnsupportedEncodingException e2) {
						e2.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					}  
				}else if(e.m_type == FormDataElement.encodedFile){
					String filename = e.m_filename;
				    File file = new File(filename);
				    FileInputStream fis = null;
				    try {
				    	fis = new FileInputStream(file);
				    	byte[] b = new byte[10240];
						int ch;
						while((ch = fis.read(b))!=-1)
						{			
				    	  aData.write(b,0,ch);
				        }
						
					} catch (FileNotFoundException e2) {
						e2.printStackTrace();						
					}catch (IOException e2) {
						e2.printStackTrace();						
					}finally{
						try {
							if(fis!=null)fis.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}					
					}
				}
			}
		}
	}
	
	public void getUserData() {
	}    
    private ExecutorService mExecutorService;
	public void setExecutorService(ExecutorService e) {
		mExecutorService = e;
	}
	public ExecutorService getExecutorService() {
		return mExecutorService;
	}
}
