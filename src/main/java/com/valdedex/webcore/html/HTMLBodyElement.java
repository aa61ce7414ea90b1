/*
 * A body element built on the div element: after the normal prepare step it hands any onload value
 * to the view's loader as a URL, and it is never focusable.
 */
package com.valdedex.webcore.html;

import com.valdedex.webcore.dom.Document;

public class HTMLBodyElement extends HTMLDivElement {

	private String m_onLoad; 

	public HTMLBodyElement(String tagName,Document document){
		super(tagName,document);
		m_typeId=HTMLElementTypeId.EElementTypeBody;
		m_onLoad=null;

	}
	public boolean setProperty(String name,String value){
		if(super.setProperty(name,value)==true){
			return true;
		}else if(name.equalsIgnoreCase("onload")){
			m_onLoad=value;
			return true;
		}
		return false;
	}

	public void prepare(){
		super.prepare();

		if(m_onLoad!=null) {
			if(document().view()!=null) 
				document().view().loader().urlSelected(m_onLoad);
		}

	}

	public boolean isFocusable(){
		return false;
	}
}
