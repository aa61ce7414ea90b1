/*
 * Holds a four-slot color array and a count; mode starts at 1, THcGradientMode.EGMVer.
 */
package com.valdedex.webcore.css;

import com.valdedex.webcore.platform.IntSize;

public class THcGradient {
	public THcGradient() {
	}
	
	
    public int m_colorcount;
    public int[] m_colors = new int[4];
    public int m_mode = 1;
    public IntSize m_roundsize;
}
