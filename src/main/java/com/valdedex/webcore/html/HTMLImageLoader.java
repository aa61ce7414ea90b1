/*
 * Fetches an image element's src and focus-src images through the document's loader, registers
 * itself as a client of each CachedImage, and hands the results to the HTMLImageElement. Each
 * request first releases the previous image by recycling its bitmap, unregistering as a client and
 * removing its cache entry. Of the client callbacks, only notifyImageLoaded with layout set does
 * anything: it reports a loaded resource to the document.
 */
package com.valdedex.webcore.html;

import com.valdedex.webcore.css.THcImageLocation;
import com.valdedex.webcore.dom.Document;
import com.valdedex.webcore.dom.Element;
import com.valdedex.webcore.loader.Cache;
import com.valdedex.webcore.loader.CachedImage;
import com.valdedex.webcore.loader.CachedResource;
import com.valdedex.webcore.loader.CachedResourceClient;

public class HTMLImageLoader implements CachedResourceClient{
	private CachedImage m_srcImage;
	private CachedImage m_focusImage;
	private Element m_element;
	private boolean m_firedLoad; 
	private boolean m_imageComplete;
	
	public HTMLImageLoader(Element elem) {
		m_element = elem;
		m_firedLoad = false;
		m_imageComplete = false;
		m_srcImage = null;
		m_focusImage = null;
	}
	
	
	/**
	 * Does nothing without a document; a missing or empty src skips only the src request, and the
	 * focus-src request still runs.
	 */
	public void updateFromElement() {
		Document doc = element().document();
		if ( doc == null )
			return;

		String attr = null;
		

		attr = element().getProperty( "src", attr);
		if (  attr != null && attr.length() > 0  ) {
		
			THcImageLocation location = new THcImageLocation();
			HTMLParser.ParseImageSrc( attr, location, true, ((HTMLImageElement)element()).hasECached() );
			
			// The previous bitmap is recycled before the new request, so it must not be drawn
			// afterwards.
			if( m_srcImage != null ){
				if( m_srcImage.image() != null )
					m_srcImage.image().recycle();
				m_srcImage.delResourceClient( this );
				Cache.cache().removeCacheEntry(  m_srcImage );
			}
			
			m_srcImage = doc.docLoader().requestImage( location );
		
			if ( m_srcImage != null ){
				m_srcImage.addResourceClient( this );
				((HTMLImageElement)element()).m_srcImage = m_srcImage;
			
			}
		
		}

		attr = "";
		attr = element().getProperty( "focus-src", attr);
		if (  attr.length() > 0  ) {
			
			THcImageLocation location = new THcImageLocation();
			HTMLParser.ParseImageSrc( attr, location, true, ((HTMLImageElement)element()).hasECached() );
			
			if( m_focusImage != null ){
				if( m_focusImage.image() != null )
					m_focusImage.image().recycle();
				m_focusImage.delResourceClient( this );
				Cache.cache().removeCacheEntry( m_focusImage );
			}
			m_focusImage = doc.docLoader().requestImage( location );
		
			if ( m_focusImage != null ){
				m_focusImage.addResourceClient( this );
				((HTMLImageElement)element()).m_focusImage = (CachedImage) m_focusImage.clone();
			}
		}	
	}
	
	
	public void dispatchLoadEvent() {

	}
	
	public Element element() { return m_element; }

	public boolean imageComplete() { return m_imageComplete; }


	public void notifyImageLoaded( boolean layout, CachedResource aResource ){
		if ( layout ) {
			((HTMLImageElement)element()).htmlDocument().resourceLoaded( 0 );
		}
	}
	
	public void notifyFinished( CachedResource aResource ){
		
	}


	public void notifyFailed( CachedResource aResource ){
		
	}
	
	public CachedImage image() {
		return m_srcImage;
	}
	
	public void setStyleSheet(boolean b, String url) {
		
	}


	public void setScript(String n, String v) {
		
	}
	

}
