/*
 * Base class for cached entries. It stores the URL, type, policy and status, counts references
 * held through the cache, and keeps a list of clients to notify. Subclasses override data,
 * loadFromFile and didAddClient. addResourceClient calls didAddClient only for a newly added
 * client, and only when the resource is already cached or was loaded from disk. On failure the
 * entry is removed from the shared cache and every client is notified.
 */
package com.valdedex.webcore.loader;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.ArrayList;

public class CachedResource {
    /**
     * Type codes stored in m_type; Cache creates images with 0 and style sheets with 1.
     */
    public static final int ImageResource = 0;
	public static final int CSSStyleSheet = ImageResource+1;
	public static final int Script = CSSStyleSheet+1;

	
	/**
	 * A resource built with the full constructor starts as Pending, and finish moves it to Cached.
	 */
	public static enum Status{
		NotCached,
		Unknown,
		New,
		Pending,
		Persistent,
		Cached,
		Uncacheable
	}
	
	protected boolean m_inCache;
	protected boolean m_loading;
	protected boolean m_localLoaded;
	protected boolean m_errorOccurred;
	
	protected String m_accept;
	
	/**
	 * Raised by Cache on each request and lowered in removeCacheEntry; a count of zero allows
	 * removal.
	 */
	protected int m_refCount;
	protected int m_cachePolicy;
    protected int m_type;
	protected int m_size;
	protected int m_fill;
	
	protected boolean m_free;
	
	protected ArrayList<CachedResourceClient> m_clients; 
	
	protected URL m_url;
	protected Status m_status;
	protected ResourceRequest m_request;
	protected boolean m_expireDateChanged;

	

	
	/**
	 * The reference count starts at zero; Cache raises it right after construction.
	 */
	public CachedResource(URL url, int aType,
			int cachePolicy,int size) {
		m_clients = new ArrayList<CachedResourceClient>();
		
		m_url = url;
		m_type = aType;
		m_status = Status.Pending;
		m_size = size;
		m_free = false;
		m_cachePolicy = cachePolicy;
		m_request = null;
		m_expireDateChanged = false;
		
		m_refCount = 0;
		m_errorOccurred = false;
	}
	
	
	/**
	 * Leaves the URL, type and status unset; only the client list is created.
	 */
	public CachedResource(){
		m_clients = new ArrayList<CachedResourceClient>();
	}
	public final URL url(){
		return m_url;
	}

    public int type() { return m_type; }
	
	public int count(){
		return m_refCount;
	}
	
	public void setFree(boolean b){
		m_free = b;
	}
	
	public Status status(){return m_status;}
	
	public int cachePolicy(){return m_cachePolicy;}
	
	public int size(){return m_size;}
	
	public void setRequest(ResourceRequest request){}
	
	public final String accept(){return m_accept;}
	
	public void setAccept(String accept){m_accept = accept;}
	
	
	public void finish(){
		m_status = Status.Cached;
	}
	
	
	public void addResourceClient(CachedResourceClient c){
		if(c == null)
			return;
		
		int i = 0;
		int size = m_clients.size();
		
		// The identity scan keeps one entry per client object, so adding the same client twice
		// does nothing.
		for(;i< size;i++){
			if(m_clients.get(i) == c)
				break;
		}
		
		if(i == size){
			m_clients.add(c);
			// A client added while the resource is still pending is only queued; it hears of the
			// result later from checkNotify or didFail.
			if(m_status == Status.Cached || inLocal())
				didAddClient(c);
		}
		
	}
	
	public void delResourceClient(CachedResourceClient consumer){
		for(int i=0;i<m_clients.size();i++){
			if(m_clients.get(i) == consumer){
				m_clients.remove(i);
				break;
			}
		}
	}
	
	public void clearClient(){}
	
	public void ref(){m_refCount++;}
	
	/**
	 * There is no lower bound: a deref past zero makes the count negative, and canDelete then
	 * returns false.
	 */
	public void deref(){m_refCount--;}
	
	public boolean canDelete(){
		return (m_refCount == 0);
	}
	
	public void didFinishedLoading(){

		for(int i=0;i<m_clients.size();i++)
			m_clients.get(i).notifyFinished(this);
	}
	
    public void didFail(){
		m_errorOccurred = true;

		// Removal goes through the shared Cache by URL text, so the entry leaves the cache even
		// while references are still held.
		Cache.cache().removeResource(m_url);

		for(int i=0;i<m_clients.size();i++)
			m_clients.get(i).notifyFailed(this);
		// Image clients also get a final notifyImageLoaded, but only the first client in the list.
		if (m_type == ImageResource)
			if(m_clients.size()!=0)
				m_clients.get(0).notifyImageLoaded(true, this);
	}
	
    public void modifiedLastDate(String filename){}

    public boolean errorOccurred(){return m_errorOccurred;}

    public void setInCache(boolean value){m_inCache = value;}
	
	public boolean inCache(){return m_inCache;}
	
	public boolean inLocal(){return m_localLoaded;}

    public void didAddClient(CachedResourceClient c){}


	public void data(ByteArrayOutputStream data, boolean allDataReceived){}
	
	public boolean isExpired(){return false;}
	
	public void loadFromFile(String filename){}
	
	public void loadErrorImage(){}
	
	public void setInLocal(boolean bLocal){m_localLoaded = bLocal;}
}
