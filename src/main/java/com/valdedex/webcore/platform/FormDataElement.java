/*
 * Holds one part of a form body, kind set by m_type: text in m_data, or a file name in m_filename.
 */
package com.valdedex.webcore.platform;

public class FormDataElement {
	public static final int data = 0;
	public static final int encodedFile = 1;
	
	public FormDataElement() { m_type = data; m_data = new String(); }

	public FormDataElement(String filename) { m_type = encodedFile; m_filename = filename; }

	
	
	public int m_type;
	public String m_data;
	public String m_filename;
}
