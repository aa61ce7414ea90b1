/*
 * Handles a link tag: it stores its rel, href, type and charset attributes, and for a text/css
 * link it requests the style sheet from the document's loader. process() first releases any
 * earlier cached resource, then requests the new sheet and registers this element as a client of
 * it. When sheet text arrives through setStyleSheet(boolean, String), the document's m_linkHref
 * holds this href only while addStyleSheet runs, and is reset to null afterwards. m_loading stays
 * true from construction or a new request until a sheet arrives or the loader returns no resource.
 */
package com.valdedex.webcore.html;

import com.valdedex.webcore.dom.Document;
import com.valdedex.webcore.loader.CachedResource;
import com.valdedex.webcore.loader.CachedResourceClient;

import java.net.MalformedURLException;
import java.net.URL;

public class HTMLLinkElement extends HTMLElement implements CachedResourceClient {

	private boolean		m_loading;
	private String		m_rel;
	private String		m_href;

	private String		m_charSet;
	private String		m_type;


	private CachedResource	m_cachedResource;

	public HTMLLinkElement(String tagName, Document document) {
		super(tagName, document);
		m_loading = true;
		m_cachedResource = null;
		// Type and href start as empty strings rather than null, so process() can call
		// equalsIgnoreCase and length on them before the attributes are set.
		m_type = new String();
		m_href = new String();
	}

	@Override
	public void prepare() {
	}

	public void setStyleSheet(String url, String sheet) {
		if (m_href.length() != 0) {
			document().m_linkHref = m_href;
		}
		m_loading = false;
	}

	public void process() {
		if (document() != null) {
			m_loading = true;
			// The old resource stops reporting to this element and its cache entry is removed
			// before a new request replaces it.
			if (m_cachedResource != null) {
				m_cachedResource.delResourceClient(this);
				HTMLHelper.htmlHelper().cache().removeCacheEntry(m_cachedResource);
				m_cachedResource = null;
			}

			// Only a text/css type (case ignored) with a non-empty href is fetched; any other type
			// leaves m_cachedResource null.
			if (m_type.equalsIgnoreCase("text/css")) {
				if (m_href.length() > 0) {
					URL styleUrl = null;
					try {
						styleUrl = new URL(m_href);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
					m_cachedResource = document().docLoader().requestStyleSheet(styleUrl, m_charSet);
					if (m_cachedResource == null) {
						m_loading = false;
					}
				}

				if (m_cachedResource != null) {
					m_cachedResource.addResourceClient(this);
				}
			}
		}
	}

	public void sheetLoaded() {
	}

	@Override
	public boolean setProperty(String name, String value) {
		if (super.setProperty(name, value)) {
			return true;
		} else if (name.equalsIgnoreCase("rel")) {
			m_rel = value;
		} else if (name.equalsIgnoreCase("href")) {
			// The stored href is the string of the URL returned by completeURL, not the raw
			// attribute text.
			URL kurl = document().completeURL(value);
			m_href = kurl.toString();
		} else if (name.equalsIgnoreCase("type")) {
			m_type = value;
		} else if (name.equalsIgnoreCase("charset")) {
			m_charSet = value;
		} else {
			return false;
		}
		return true;
	}

	@Override
	public String getProperty(String name, String buffer) {
		String property;
		// The superclass value is fetched first and then replaced for the four link attributes;
		// rel and charset return null if never set.
		property = super.getProperty(name, buffer);
		if (name.equalsIgnoreCase("rel")) {
			property = m_rel;
		} else if (name.equalsIgnoreCase("href")) {
			property = m_href;
		} else if (name.equalsIgnoreCase("type")) {
			property = m_type;
		} else if (name.equalsIgnoreCase("charset")) {
			property = m_charSet;
		}

		return property;
	}

	@Override
	public void setScript(String url, String sheet) {
	}

	@Override
	public void notifyFinished(CachedResource finishedObj) {
	}

	@Override
	public void notifyFailed(CachedResource finishedObj) {
	}

	@Override
	public void notifyImageLoaded(boolean needlayout, CachedResource aImage) {
	}

	@Override
	public void setStyleSheet(boolean needlayout, String sheetStr) {
		URL test = null;
		try {
			test = new URL(m_href);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		// A href that fails to parse as a URL is published as an empty string instead.
		if (test != null) {
			document().m_linkHref = m_href;
		} else {
			document().m_linkHref = "";
		}
		((HTMLDocument)document()).addStyleSheet(sheetStr);
		m_loading = false;
		// Resetting to null after addStyleSheet keeps this href from being seen by later sheet
		// additions.
		document().m_linkHref = null;
		if (needlayout) {
			document().resourceLoaded(1);
		}
	}

}
