/*
 * Root html element that only sets its type id on creation.
 */
package com.valdedex.webcore.html;

import com.valdedex.webcore.dom.Document;

public class HTMLHtmlElement extends HTMLElement {

	public HTMLHtmlElement(String name, Document parent) {
		super(name, parent);
		m_typeId = HTMLElementTypeId.EElementTypeHtml;
	}
}
