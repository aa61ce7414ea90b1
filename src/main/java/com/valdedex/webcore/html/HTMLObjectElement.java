/*
 * Object element that only sets its type id; property access goes to HTMLRenderElement and prepare
 * does nothing.
 */
package com.valdedex.webcore.html;

import com.valdedex.webcore.dom.Document;

public class HTMLObjectElement extends HTMLRenderElement {

	public HTMLObjectElement(String tagName, Document document) {
		super(tagName, document);
		m_typeId = HTMLElementTypeId.EElementTypeObject;
	}
	
	@Override
	public String getProperty(String name, String buffer) {
		return super.getProperty(name, buffer);
	}
	@Override
	public boolean setProperty(String name, String value) {
		return super.setProperty(name, value);
	}

	@Override
	public void prepare() {
	}

}
