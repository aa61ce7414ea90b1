/*
 * Two indexes plus an ARGB value; IsNone needs both indexes at -1, so never after construction.
 */
package com.valdedex.webcore.css;

public class THcColor {
	public THcColor() {
		m_index1 = 0;
        m_index2 = 0;
	}
    public boolean IsNone() {return ((m_index1 == -1) && (m_index2 == -1));}
    public int Rgb() {return m_rgb;}
    
    public int m_index1;
    public int m_index2;
    public int m_rgb = 0xff000000;
}
