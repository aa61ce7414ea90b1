/*
 * Keeps the WebView's page history as a list of HistoryItems plus a current index, which WebLoader
 * advances on each standard load. addItem drops every entry after the current one, appends the new
 * entry as current, then trims the oldest entry past WebSettings.maxCachePageCount(), evicting the
 * images of each dropped document from the shared cache. goBack and goForward only move the index;
 * loading the chosen item is left to the caller. garbageCollector detaches a document being
 * replaced on reload and holds it until the next addItem, clear or garbageCollector call.
 */
package com.valdedex.webcore.page;

import com.valdedex.webcore.dom.Element;
import com.valdedex.webcore.html.HTMLDocument;
import com.valdedex.webcore.html.HTMLElementTypeId;
import com.valdedex.webcore.html.HTMLHelper;
import com.valdedex.webcore.html.HTMLImageElement;
import com.valdedex.webcore.loader.Cache;
import com.valdedex.webcore.loader.CachedImage;

import java.net.URL;
import java.util.ArrayList;

/**
 * BackForwardList for web history navigation.
 * 
 */
public class BackForwardList {

	private WebView m_webView;

	/**
	 * Document taken from an item by garbageCollector, kept referenced until the next addItem,
	 * clear or garbageCollector call.
	 */
	private HTMLDocument m_spilthDocument;
	/**
	 * Index of current history item.
	 */
	private int m_current;

	/**
	 * history list items
	 */
	private ArrayList<HistoryItem> m_entries = new ArrayList<HistoryItem>();

	/**
	 * No item current.
	 */
	public static final int NoCurrentItemIndex = -1;

	/**
	 * .ctor.
	 * 
	 * @param webView
	 */
	public BackForwardList(WebView webView) {
		m_webView = webView;
		// -1 means no entries; currentItem returns null and goBack and backItem do nothing with
		// it.
		m_current = NoCurrentItemIndex;
	}

	/**
	 * Returns the WebView that has this BackForwardList
	 * 
	 * @return
	 */
	public WebView view() {
		return m_webView;
	}

	/**
	 * add history item into BackForwardList.
	 * 
	 * @param item
	 */
	public void addItem(HistoryItem item) {
		if (item == null)
			return;

		// Example: entries A,B,C with m_current 0 after two goBack calls; adding D removes C, then
		// B, walking from the end so lower indices stay valid, and leaves A,D with m_current 1.
		int size = m_entries.size();
		
        Cache cache = HTMLHelper.htmlHelper().cache();
        ArrayList<Element> imageElements;
		HTMLDocument doc;
		HTMLImageElement imageElement;
		int j, length;
		URL url;
		HistoryItem hitem;
		CachedImage ce;
		
		// Remove other items after current if have.
		for (int i = size - 1; i > m_current; i--) {
			hitem = m_entries.get(i);
			doc = hitem.document();
			// remove the image resource.
            imageElements = doc.getElementById(HTMLElementTypeId.EElementTypeImg);
            // Each image element of a document that can no longer be shown has its URL removed
            // from the cache, and the cached image found there has its memory released.
            length = imageElements.size();
            for (j = 0; j < length; j++) {
            	imageElement = (HTMLImageElement) imageElements.get(j);
                url = imageElement.m_srcImage.url();
                ce = (CachedImage)cache.removeResource(url);	// Remove from cache hashmap;
                if (ce != null)
                	ce.clear();	// Clear memory, not set ce to null;
            }
			// Clear document.
			hitem.clear();
			m_entries.remove(i);
		}

		// Add current item to list as current
		m_entries.add(item);
		// The added item is always the current one.
		m_current = m_entries.size() - 1;

		// Maintain max entries by remove old one.
		if(m_entries.size() > WebSettings.maxCachePageCount()) {
			// At most one entry, the oldest, is dropped per add; e.g. with a limit of 2 and
			// entries A,B, adding C leaves B,C with m_current 1, so the new item stays current.
			hitem = m_entries.get(0);
			doc = hitem.document();
			// remove the image resource.
            imageElements = doc.getElementById(HTMLElementTypeId.EElementTypeImg);
            length = imageElements.size();
            for (j = 0; j < length; j++) {
            	imageElement = (HTMLImageElement) imageElements.get(j);
                url = imageElement.m_srcImage.url();
                ce = (CachedImage)cache.removeResource(url);	// Remove from cache hashmap;
                if (ce != null)
                	ce.clear();	// Clear memory, not set ce to null;
            }
			// Clear document.
			hitem.clear();
			m_entries.remove(0);
			m_current = m_entries.size() - 1;
		}
		
		// A document held since a reload is released once a new page is added.
		if(m_spilthDocument != null){
			m_spilthDocument = null;
		}
	}

    /**
     * Go to an item in history before current page
     * 
     */
    public void goBack() {
        // Index only; the caller loads the item. There is no move at the first entry or in an
        // empty list.
        if (m_current < m_entries.size() && m_current > 0)
            m_current--;
    }

    /**
     * Go to an item in history after current page
     * 
     */
    public void goForward() {
        // No move when already at the last entry.
        if (m_current < m_entries.size() &&
                m_current + 1 < m_entries.size())
            m_current++;
    }

    /**
     * Get current page
     * @return HistoryItem
     */
    public HistoryItem currentItem() {
        // Null when the index is -1 or the list is empty.
        return m_current < m_entries.size() &&
                m_current >= 0 ? m_entries.get(m_current) : null;
    }

    /**
     * Clear history items
     */
	public void clear() {
		// Unlike addItem, entries are dropped here without evicting their images from the cache.
		m_current = NoCurrentItemIndex;
		if (m_entries.size() > 0) {
			int size = m_entries.size();
			for (int i = size - 1; i >= 0; i--) {
				m_entries.remove(i);
			}
			m_entries.clear();
		}
		if(m_spilthDocument != null) {
			m_spilthDocument = null;
		}
	}

    /**
     * Get History item before current page
     * 
     * @return HistoryItem
     */
    public HistoryItem backItem() {
        // Null at the first entry or with no current item.
        return m_current < m_entries.size() &&
                m_current > 0 ? m_entries.get(m_current - 1) : null;
    }

    /**
     * Get History item after current page
     * 
     * @return HistoryItem
     */
    public HistoryItem forwardItem() {
        return m_current < m_entries.size() &&
            m_current + 1 < m_entries.size() ? m_entries.get(m_current + 1) : null;
    }
    
    /*
     * Clear history item which need re-parsing the document for old item.
     * 
     */
	public void garbageCollector(HistoryItem item) {
		// Called by WebLoader on reload before the newly built document is attached to the same
		// item.
		if (item == null)
			return;
		if(m_spilthDocument != null) {
			m_spilthDocument = null;
		}
		// Save tmp document for later clear.
		m_spilthDocument = item.document();
		// Just clear document pointer
		item.setDocument(null);
		// Clear item.
		item.clear();
	}
}
