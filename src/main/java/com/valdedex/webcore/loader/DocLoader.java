/*
 * Ties one WebView and Document to the shared Cache: each instance registers itself with
 * Cache.cache() on construction and passes itself as the requester for images and style sheets. It
 * keeps a list of the CachedResource objects it holds so they can be released together. Setting
 * load-in-progress to false tells the view's loader that loading is done.
 */
package com.valdedex.webcore.loader;

import com.valdedex.webcore.css.THcImageLocation;
import com.valdedex.webcore.dom.Document;
import com.valdedex.webcore.html.HTMLHelper;
import com.valdedex.webcore.page.WebView;

import java.net.URL;
import java.util.ArrayList;

public class DocLoader {

	private int m_cachePolicy;
	private WebView m_view;
	private Document m_doc;
	private ArrayList<CachedResource> m_cachedResources = new ArrayList<CachedResource>();
	private boolean m_bautoloadImages;
	private boolean m_loadInProgress;

	public DocLoader(WebView aView, Document aDoc) {
		m_view = aView;
		m_doc = aDoc;
		m_bautoloadImages = true;
		m_loadInProgress = false;
		Cache.cache().m_docLoaders.add(this);
	}
	public CachedImage requestImage(THcImageLocation location){
		return Cache.cache().requestImage(this, location);
	}
	public CachedCSSStyleSheet requestStyleSheet(URL url, String charset){
		// Style sheets always use CC_Cache, and the policy stays set for later requests through
		// this loader.
		setCachePolicy(CacheControl.CC_Cache);
		return HTMLHelper.htmlHelper().cache().requestStyleSheet(this, url.toString(), true, charset);
	}
	
	public boolean autoloadImages(){
		return m_bautoloadImages;
	}
	public int cachePolicy(){
		return m_cachePolicy;
	}
	public WebView view(){
		return m_view;
	}	
	public Document doc(){
		return m_doc;
	}
	public void setCachePolicy(int cachePolicy){
		m_cachePolicy = cachePolicy;
	}
	public void removeCachedResource(CachedResource resource) {
		// Removes only the first entry identical to the argument (==, not equals).
		for ( int i=0, nSize = m_cachedResources.size(); i<nSize; i++){
			if ( m_cachedResources.get(i) == resource){
				m_cachedResources.remove(i);
				break;
			}
		}		
	}
	public void addCachedResource(CachedResource resource) {
		m_cachedResources.add(resource);
	}
	public boolean loadInProgress() {
		return m_loadInProgress;
	}
	public void releaseAllResource(){
		// Entries leave the shared cache but remain in this loader's own list.
		for ( int i=0, size = m_cachedResources.size(); i<size; i++)
			Cache.cache().removeCacheEntry(m_cachedResources.get(i));
	}
	public void setLoadInProgress(boolean load) {
		m_loadInProgress = load;
		if ( !load && view() != null)
			view().loader().loadDone();
	}
	
   
}
