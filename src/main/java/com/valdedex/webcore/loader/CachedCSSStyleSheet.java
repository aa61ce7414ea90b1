/*
 * Holds a style sheet's text and pushes it to clients once the text is available. The text comes
 * either from network data delivered through data, or from a copy on disk read by loadFromFile.
 * The loading flag and the local flag together decide when clients are told, and whether the
 * notice asks them for a new layout.
 */
package com.valdedex.webcore.loader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

public class CachedCSSStyleSheet extends CachedResource {
	protected String m_sheetText;
	
	public CachedCSSStyleSheet(DocLoader docLoader,
			URL url,
			int cachePolicy,
			String charset) {
		super(url,CachedResource.CSSStyleSheet, cachePolicy, 0);

		setAccept("text/css");
		// Starts as loading, so a client added before any text arrives is not handed a null sheet
		// by didAddClient.
		m_loading = true;
		
	}

	public void didAddClient(CachedResourceClient c){
		super.didAddClient(c);
		
		// A client added after the text has arrived gets it at once, with needLayout false.
		if(!m_loading || inLocal()){
			c.setStyleSheet(false, m_sheetText);
			return;
		}
		
	}
	
	public void data(ByteArrayOutputStream data, boolean allDataReceived){
		if(allDataReceived){
			// Partial deliveries are ignored; only the final call stores the text and notifies
			// clients.
			m_loading = false;
			
			if(data != null){
				m_sheetText = data.toString();

			
				checkNotify();
	
			}
		}
			
	}
	
	
	
	public void checkNotify(){
		boolean needlayout = false;
		// A copy from disk notifies clients while still loading, with needLayout false; a finished
		// network load notifies them with needLayout true.
		if(!m_loading || inLocal()){
			needlayout = !m_loading;
			
			for(int i = 0;i<m_clients.size();i++){
				m_clients.get(i).setStyleSheet(needlayout, m_sheetText);
			}
		}
	}
	
	
	public void error(){
		m_loading = false;
		m_errorOccurred = true;
		checkNotify();
	}
	
	public void loadFromFile(String filename){
		
		File file = new File(filename);
		FileInputStream fin = null;
		
		ByteArrayOutputStream out = null;
		try {
			fin =new FileInputStream(file);
			out = new ByteArrayOutputStream();
			
			byte[] buf = new byte[1024];
			int n = 0;
			while((n = fin.read(buf)) != -1){
				out.write(buf, 0, n);
			}
			// The bytes are decoded with the platform default charset.
			m_sheetText= out.toString();
			
			
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}	
		finally{
			if(fin != null){
				try {
					fin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				if(out != null){
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				}
			}
		}
		
		// The sheet is marked local even if reading failed, so clients are then sent whatever text
		// is held, which may be null.
		setInLocal(true);
		
		checkNotify();
			
	}
	
	
}
