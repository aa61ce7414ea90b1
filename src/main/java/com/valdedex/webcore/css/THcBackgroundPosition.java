package com.valdedex.webcore.css;

public class THcBackgroundPosition {

    /**
     * Resets to zero absolute offsets, left and top alignment, and no stretch; m_x and m_y must
     * already exist.
     */
    public void Clear() 
    {
    	m_x.m_valuetype = THcLength.ELenVTAbsolute; 
    	m_x.m_value = 0; 
    	m_y.m_valuetype = THcLength.ELenVTAbsolute; 
    	m_y.m_value = 0; 
    	m_align = new THcAlign();
    	m_align.ELeft = true; 
    	// the default vertical alignment is top
    	m_valign = new THcVAlign();
    	m_valign.EVTop = true;
    	m_stretch = false; 
    }

	public THcLength m_x = new THcLength();
	public THcLength m_y = new THcLength();
	public THcAlign m_align = new THcAlign();
	public THcVAlign m_valign;
	public boolean m_stretch;
	
}
