/*
 * Base event that carries a type and a default-handled flag; subclasses report their kind through
 * the is...Event methods.
 */
package com.valdedex.webcore.dom;

public class Event  {

	protected EventType m_type;


	public Event() { m_defaultHandled = false; }
	public Event(EventType aType)
	{ 
		m_type = aType;
		m_defaultHandled = false;
	}
	/**
	 * Only the type changes; a default-handled flag that is already set stays set.
	 */
	public void initEvent(EventType aType)
	{
		m_type = aType;
	}
	public EventType type()
	{
		return m_type;
	}
	public boolean isKeyboardEvent(){return false;}		
	public boolean isMessageEvent(){return false;}	
	public boolean isProgressEvent(){ return false;}

	public boolean defaultHandled(){ return m_defaultHandled; }
	public void setDefaultHandled(){ m_defaultHandled = true; }
	public boolean isMouseEvent(){ return false; }

	private boolean m_defaultHandled;
};
