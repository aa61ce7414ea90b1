/*
 * Pairs one HTMLDocument with the back/forward list entry that shows it; a separate URL string is
 * filled only when clearButSaveUrl drops the document.
 */
package com.valdedex.webcore.page;

import com.valdedex.webcore.html.HTMLDocument;

/**
 * Object of HistoryItem is designed for BackForwardList of WebView.
 * Newly create object for every url loaded or port url need.
 * Object destroy when document be removed by BackForwardList.
 * 
 */
public class HistoryItem {
	/*
	 * static method for outside control to create objects.
	 * @return a new HistoryItem
	 */
	public static HistoryItem create(HTMLDocument doc)
    { 
            return new HistoryItem(doc);
    }
	 /*
     * Save the document to HistoryItem for BackForwardList
     */
	private HTMLDocument m_document;
	
	private String m_url;
	
    /**
     * Null until clear() sets it empty or clearButSaveUrl() copies the document's URL.
     */
    public String Url() {
		return m_url;
	}
	
	public void setDocument(HTMLDocument newDoc) {
		m_document = newDoc;
	}
	
	public HTMLDocument document() {
		return m_document;
	}
	
    private HistoryItem(HTMLDocument doc){
    	m_document = doc;
    }

	public void clear(){
		if(m_document != null) {
			m_document = null;
		}
		// Clears the saved URL too, unlike clearButSaveUrl.
		m_url = "";
	}
	
	/**
	 * Keeps the URL as text so the entry still names its page after the document is freed; with no
	 * document nothing changes.
	 */
	public void clearButSaveUrl(){
		if(m_document != null) {
			m_url = m_document.url().toString();
			m_document = null;
		}
    }

}
