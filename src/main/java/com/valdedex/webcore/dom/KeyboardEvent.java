/*
 * Adds a key code to Event; the no-argument constructor leaves it 0, and initKeyboardEvent()
 * resets the type and code together.
 */
package com.valdedex.webcore.dom;

public class KeyboardEvent extends Event 
{
	public KeyboardEvent() { m_keyCode=0; }
	public KeyboardEvent(EventType aType, int keyCode) 
	{ 
		super( aType );
		m_keyCode = keyCode;
	}
	public void initKeyboardEvent(EventType aType, int keyCode) 
	{
		initEvent( aType );
		m_keyCode = keyCode;
	}
	public int keyCode(){ return m_keyCode; } 

	public boolean isKeyboardEvent(){ return true; }	  
    private int m_keyCode;

};
