/*
 * Head element that only sets its type id on creation.
 */
package com.valdedex.webcore.html;

import com.valdedex.webcore.dom.Document;

public class HTMLHeadElement extends HTMLElement {

	public HTMLHeadElement(String name, Document parent) {
		super(name, parent);
		m_typeId = HTMLElementTypeId.EElementTypeHead;
	}
}
