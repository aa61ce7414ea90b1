/*
 * Plain fields locating an image, handed to the cache by CHcStyle.SetBackgroundImage.
 */
package com.valdedex.webcore.css;

public class THcImageLocation {
	public THcImageLocation() {
	}
	

	public int   m_index1;
	public int   m_index2;
	public int   m_index3;
	public int   m_type;
	public boolean m_valid;
	public String  m_filename;

}
