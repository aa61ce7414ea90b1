/*
 * Holds one queued load: the DocLoader that asked for it, the CachedResource that receives the
 * bytes, and an incremental flag that can be changed later.
 */
package com.valdedex.webcore.loader;

public class Request {
	private DocLoader	m_docLoader;
	private boolean		m_incremental;
	private CachedResource m_cachedResource;
	
	public Request(DocLoader docLoader, CachedResource cachedResource, boolean incremental){
		m_docLoader = docLoader;
		m_cachedResource = cachedResource;
		m_incremental = incremental;
	}
	
	public DocLoader docLoader(){
		return m_docLoader;
	}
	
	public boolean isIncremental(){
		return m_incremental;
	}
	public void setIsIncremental(boolean b){
		m_incremental = b;
	}
	
	public CachedResource cachedResource(){
		return m_cachedResource;
	}
}
