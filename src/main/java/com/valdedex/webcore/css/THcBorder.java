/*
 * One border side: width 0, opaque black ARGB color and solid style by default; m_style takes one
 * of the six constants below.
 */
package com.valdedex.webcore.css;

public class THcBorder {
	public THcBorder(){
		m_width = 0;
		m_color = 0xff000000;
		m_style = ESolid;
	}
	
	public int m_width;
	public int m_color;
	public int m_style;
	
	public final static int ENone =0;
	public final static int ESolid = 1;
	public final static int EDotted = 2;
	public final static int EDashed = 3;
	public final static int EOutset = 4;
	public final static int EInset=  5;
}
