/*
 * Holds one menu row's caption and the string HTMLMenuElement passes to urlSelected.
 */
package com.valdedex.webcore.html;

public class HTMLMenuItem {
	public String m_caption;
	public String m_onClick;
	
	public void setCaption(String value) {m_caption = value;}
	public void setOnClick(String value) {m_onClick = value;}
}
