/*
 * Adds x and y coordinates to Event; the typed constructor sets m_type directly, and the
 * default-handled flag still starts false.
 */
package com.valdedex.webcore.dom;

public class MouseEvent extends Event 
{

	public MouseEvent() { m_x=0; m_y=0; }
	public MouseEvent(EventType aType, int x, int y ) 
	{
		m_type = aType;
		m_x = x;
		m_y = y;
	}
	
	public int x(){ return m_x; }
	public int y() { return m_y; }

	void initMouseEvent(EventType aType, int x, int y) 
	{
		initEvent(aType);
	    m_x = x;
	    m_y = y;
	}

	public boolean isMouseEvent(){ return true; }
	private boolean m_buttonDown;
	private int m_x, m_y;

};
