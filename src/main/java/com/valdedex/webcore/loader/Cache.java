/*
 * Keeps a flat list of cached images and style sheets and looks them up by URL text, ignoring
 * case. Each request either gets an existing entry with its reference count raised, or a new entry
 * that is added to the list. A new entry is first checked against a copy on disk by needReload,
 * which loads any file it finds straight into the entry. The loader is asked to fetch only when a
 * remote resource has no copy on disk yet. Entries leave the list through removeCacheEntry once
 * their count reaches zero, or through removeResource when a load fails.
 */
package com.valdedex.webcore.loader;

import com.valdedex.webcore.css.THcImageLocation;
import com.valdedex.webcore.css.THcLocationType;
import com.valdedex.webcore.html.HTMLHelper;
import com.valdedex.webcore.page.WebSettings;
import com.valdedex.webcore.platform.HcUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class Cache{
		
	public int flushCount;
	public int maxCacheable;
	public int maxSize;
	public long s_ulRefCnt;
	
	
	public Loader m_loader;
	
	public ArrayList<DocLoader> m_docLoaders;
	
	public ArrayList<CachedResource> m_caches;
	

	public int m_totalSizeOfLRULists;
	public int m_countOfLRUAndUncacheableLists;
	public LRUList m_LRULists;
	public CachedResource m_headOfUncacheableList;
	

	public Cache() {
		m_loader = new Loader();
		m_docLoaders = new ArrayList<DocLoader>();
		m_caches= new ArrayList<CachedResource>();
	}
	
	/**
	 * Returns the shared instance held by the HTML helper; CachedResource.didFail reaches the
	 * cache through this.
	 */
	public static Cache cache(){
		return HTMLHelper.htmlHelper().cache();
	}
	
	public void init(){
	}
	
	public void clear(){

	}

	public void preloadStyleSheet(String url,String stylesheet_data){
		
	}
	
	public void preloadScript(String url,String script_data){
		
	}
	
	public Loader loader(){return m_loader;}




	/**
	 * Drops one reference and removes the entry only when the count is then exactly zero; the
	 * return says whether it was removed. Matching is by identity, so an equal but distinct object
	 * stays in the list.
	 */
	public boolean removeCacheEntry(CachedResource object){
		object.deref();
		boolean ret = object.canDelete();
		if(ret){
			for(int i=0;i<m_caches.size();i++){
				if(m_caches.get(i) == object){
					m_caches.remove(i);
					break;
				}
			}
		}
		return ret;
	}
	
	
	public CachedResource findResource(String url){
		CachedResource temp = null;
		
		for(int i=0;i<m_caches.size();i++){
			// The whole URL text is compared ignoring case, so URLs that differ only in case share
			// one entry; the first match wins.
			if(m_caches.get(i).url().toString().equalsIgnoreCase(url)){
				temp = m_caches.get(i);
				break;
			}
		}
		
		return temp;
	}
	
	
	
	
	public boolean refreshAll (TRefreshType aType){
		return false;
	}

	public void startTimer(){
	}

	
	
	public CachedImage requestImage(DocLoader dl, THcImageLocation location){
		// The lookup uses the raw filename text, while a new entry stores the parsed URL, so a
		// later hit depends on the URL's text form matching that filename.
		CachedResource o = findResource(location.m_filename);
		URL url;
		if (o == null){
			url = null;
			
			try {
				url = new URL(location.m_filename);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				// nothing to load: no entry with a null URL enters the cache
				return null;
			}
			
			int cachePolicy;
			// Without a doc loader the entry falls back to CC_Verify.
			if(dl != null){
				cachePolicy = dl.cachePolicy();
			}else{
				cachePolicy = CacheControl.CC_Verify;
			}
				
			CachedImage im = new CachedImage(dl, url, cachePolicy);
				
			// This first reference belongs to the caller; a later request for the same URL adds
			// another through the else branch.
			im.ref();
			im.setInCache(true);
			m_caches.add(im);
			o = im;
			
			boolean isLocal = false;
			//本地图片
			if(location.m_type == THcLocationType.ELTFileGeneral || location.m_type == THcLocationType.ELTGradient)
				isLocal = true;
						
			// needReload may already have filled the image from disk; the loader is called only
			// when it returns true.
			if(needReload(im, url, isLocal))
				loader().load(dl, im, true);
		} else {
			o.ref();
			if (dl != null){
				dl.addCachedResource(o);
			}
		}
		return (CachedImage)o;
	}
	
	
	/**
	 * Returns true only for a remote URL with no copy on disk. A local or already stored file is
	 * loaded straight into the resource. A missing local file marks the resource as failed and
	 * returns false.
	 */
	public boolean needReload(CachedResource im, URL url, boolean isLocal){
		int type;
		String filename;
		File destDir;
		//本地图片，路径为"file://"
		if(!isLocal && !url.toString().substring(0, 7).equals("file://"))
			type = 1;
		else type = 0;
	
		
		if (type != 0){
			String filepath = WebSettings.tempPath();
			filename = HcUtils.ConvertToLocalPathFromHttp(url.toString());
			
			// Drops the last four characters of the converted name before it is joined to the temp
			// path; for example, "img1.tmp" becomes "img1".
			if(filename.length() != 0)
				filename = filename.substring(0, filename.length()-4);
			
			destDir = new File(filepath, filename);
			
			filename = filepath+filename;	
		}
		else{//本地图片
			filename = url.toString().substring(7);
			 destDir = new File(filename);
			 if(!destDir.exists()){
				im.m_errorOccurred = true;
				return false;
			 }
		}
		
		//图片已存在
		boolean exist = false;
		// A file found on disk is loaded at once, and no fetch is requested.
		if (destDir.exists()){
			im.loadFromFile(filename);
			exist = false;
		}
		else {
			exist = false;		
			// Only a remote resource with nothing on disk asks for a fetch.
			if(type != 0)
				exist = true;
		}
		
		
		//重载
		if (exist){
			return true;
		}
		return false;
	}
	
	public CachedCSSStyleSheet requestStyleSheet(DocLoader dl, String url, boolean reload, String charset){
		CachedResource o = findResource(url);  
		URL kurl = null;
		if (o == null){
			int cachePolicy;
			if(dl != null){
				// With a doc loader the URL is resolved against the document, so relative paths
				// work; without one the text must already be an absolute URL.
				kurl = dl.doc().completeURL(url);
				cachePolicy = dl.cachePolicy();
			}else{
				try {
					kurl = new URL(url);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
				cachePolicy = CacheControl.CC_Verify;
			}
			// nothing to load: no entry with a null URL enters the cache
			if (kurl == null)
				return null;
			
			CachedCSSStyleSheet im = new CachedCSSStyleSheet(dl, kurl, cachePolicy, charset);
			
			im.ref();
			im.setInCache(true);
			m_caches.add(im);
			o = im;

			if(needReload(im, kurl, false))
				loader().load(dl, im, true);
		} else {
			o.ref();
			if (dl != null){
				dl.addCachedResource(o);
			}
		}
		return (CachedCSSStyleSheet)o;
	}
	
	public CachedResource removeResource(URL url){
		CachedResource res = null;
		
		for(int i=0;i<m_caches.size();i++){
			// Called from didFail; the matched entry leaves the list whatever its reference count.
			if(m_caches.get(i).url().toString().equalsIgnoreCase(url.toString())){
				res = m_caches.get(i);
				m_caches.remove(i);
				break;
			}
		}
		
		return res;
	}

	
	/**
	 * Head and tail links of one LRU list of cached resources.
	 */
	public class LRUList{
		CachedResource m_head;
        CachedResource m_tail;
	}
}
