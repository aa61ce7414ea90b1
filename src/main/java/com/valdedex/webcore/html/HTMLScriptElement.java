/*
 * Script element type that only passes its name and document to HTMLElement.
 */
package com.valdedex.webcore.html;

import com.valdedex.webcore.dom.Document;

public class HTMLScriptElement extends HTMLElement {
	
	public HTMLScriptElement( String localName, Document d )
	{
		super( localName , d );
	}
}
