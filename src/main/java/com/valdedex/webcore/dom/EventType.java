/*
 * Kinds of mouse, keyboard, focus and form events an Event carries.
 */
package com.valdedex.webcore.dom;

public enum EventType {
	CLICK,  
	DBLCLICK,
	KEYDOWN,
	KEYUP,
	KEYPRESS,
	FOCUS,
	BLUR,
	SELECT,
	CHANGE,
	MOUSEDOWN,
	MOUSEUP,
	MOUSEOVER,
	MOUSEOUT,
	MOUSEMOVE,
	MOUSEDRAG,
};
