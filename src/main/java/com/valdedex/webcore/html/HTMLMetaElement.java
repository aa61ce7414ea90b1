/*
 * Stores a meta tag's content and http-equiv values, and on insertion into the document passes
 * them to processHttpEquiv if both are non-null and non-empty. Values set after insertion take
 * effect only if process() is called again.
 */
package com.valdedex.webcore.html;

import com.valdedex.webcore.dom.Document;

public class HTMLMetaElement extends HTMLElement {
	
	private String	m_content;
	private String	m_equiv;

	public HTMLMetaElement(String tagName, Document document) {
		super(tagName, document);
	}
	
	@Override
	public void insertedIntoDocument() {
		super.insertedIntoDocument();
		process();
	}

	public void process() {
        if (m_equiv != null && m_equiv.length() != 0 && m_content != null && m_content.length() != 0)  {
            document().processHttpEquiv(m_equiv, m_content);
        }
    }

    public String content() {
		return m_content;
	}
	
	public void setContent(String value) {
    	m_content = value;
    }

    public String httpEquiv() {
		return m_equiv;
	}
	
	public void setHttpEquiv(String value) {
    	m_equiv = value;
    }

	public void setName(String value) {
		// Nothing to do if META tag has a name.
	}
}
