/*
 * Lays out, styles and handles activation for a link element placed inline in the text flow.
 * Layout starts from the parent's content rectangle, moves to a new line when the shared
 * MeasureStatus pen has passed the parent's right edge, and then lets the superclass lay out the
 * children from the pen position. A click, or a center-pad key press while focused, hands href to
 * the view's loader.
 */
package com.valdedex.webcore.html;

import android.view.KeyEvent;

import com.valdedex.webcore.css.THcSelector;
import com.valdedex.webcore.dom.Document;
import com.valdedex.webcore.dom.Event;
import com.valdedex.webcore.dom.EventType;
import com.valdedex.webcore.dom.KeyboardEvent;
import com.valdedex.webcore.platform.IntPoint;
import com.valdedex.webcore.platform.IntRect;
import com.valdedex.webcore.platform.IntSize;

public class HTMLAnchorElement extends HTMLRenderElement {

	private String m_href;
	private String m_target;

	public HTMLAnchorElement(String tagName,Document document){
		super(tagName,document);
		m_typeId=HTMLElementTypeId.EElementTypeA;
		setInline(true);
	}

	public void layout(){
		MeasureStatus status=htmlDocument().measureStatus();

		status.SetCurrent(this);

		IntRect rcInlineParent=(IntRect)parentRenderElement().contentRect().clone();
		IntPoint ptPos=(IntPoint)parentRenderElement().contentRect().topLeft().clone();
		this.setLocation(ptPos);
		IntSize szSize=(IntSize)parentRenderElement().contentRect().size().clone();
		this.setSize(szSize);

		IntPoint newPt = (IntPoint)parentRenderElement().contentRect().topLeft().clone();
		this.contentRect().setLocation(newPt);
		IntSize newSize = (IntSize)parentRenderElement().contentRect().size().clone();
		this.contentRect().setSize(newSize);


		// The pen is shared by the whole document; if earlier inline content left its x at or past
		// the parent's right edge, the link starts on a fresh line.
		if(status.m_position.x()>=rcInlineParent.right()) {
			status.NewLine(true);

		}

		IntPoint tmpPt = (IntPoint)status.m_position.clone(); 
		this.setLocation(tmpPt);
		super.layout();
		status.SetCurrent(this);
		// The height reaches from the link's top to the bottom of the current line: with the pen
		// at y 40, the link at y 10 and a line height of 16, it is 46.
		contentRect().setHeight(status.m_position.y()-this.y()+status.CurrentLineInfo().iHeight);
		setHeight(this.contentRect().height());
	}

	/**
	 * No href sets no fake class, a focused link hover and an unfocused link link. The text
	 * style copies the background and top border only when Update reports a change.
	 */
	public void recalcStyle(){
		if(m_href==null || m_href.length()==0) {
			m_style.SetFakeClass(THcSelector.EFCNone);
		}
		else if(focused()) {
			m_style.SetFakeClass(THcSelector.EFCHover);
		}
		else {
			m_style.SetFakeClass(THcSelector.EFCLink);
		}

		if(m_style.Update(htmlDocument())) {
			if(m_style.Style().hasEBackColor()){
				m_style.Style().m_textstyle.EBackColor=true;
				m_style.Style().m_textstyle.m_backcolor=m_style.Style().m_backcolor;
			}else{
				m_style.Style().m_textstyle.EBackColor=false;
			}
			if(!m_style.Style().m_borders.IsEmpty()){
				m_style.Style().m_textstyle.EBorder = true;
				m_style.Style().m_textstyle.m_border = m_style.Style().m_borders.m_top;
			}else{
				m_style.Style().m_textstyle.EBorder = false;
			}
		}
		super.recalcStyle();
	}

	public void paint(PaintInfo paintInfo){
		super.paint(paintInfo);
	}


	public boolean setProperty(String name,String value){
		boolean result=false;
		// The superclass has first claim on every name; only names it rejects reach the cases
		// below.
		if(super.setProperty(name,value)==true) {
			result=true;
		}
		else if(name.equalsIgnoreCase("href")){
			m_href = value;
			result=true;
		}
		else if(name.equalsIgnoreCase("target")){
			m_target = value;
			result=true;	
		}
		else if(name.equalsIgnoreCase("innertext")||name.equalsIgnoreCase("innerhtml")){
			result=true;
		}
		else if(name.equalsIgnoreCase("class")){
			m_style.SetClass(value);
			result=true;
		}else if(name.equalsIgnoreCase("style")){
			m_style.SetStyle(value);
			result=true;
		}else if(name.length()>=6 && name.substring(0, 6).equalsIgnoreCase("style.")){
			m_style.SetSingleStyle(name.substring(6),value);
			result=true;
		}
		return result;
	}

	public String getProperty(String name,String buffer){
		super.getProperty(name, buffer);
		if(name.equalsIgnoreCase("href")){
			buffer = m_href;
			return buffer;
		}else if(name.equalsIgnoreCase("target")){
			buffer = m_target;
			return buffer;
		}else if(name.equalsIgnoreCase("class")){
			buffer = m_style.Class();
			return buffer;
		}else if(name.length()>=6 && name.substring(0, 6).equalsIgnoreCase("style.")){
			m_style.GetSingleStyle(name.substring(6),buffer);
			return buffer;
		}
		return buffer;
	}
	public boolean isFocusable(){
		// Needs a non-empty href and at least one child node, so an empty link reports false.
		return m_href!=null && m_href.length()>0 && hasChildNodes();
	}

	/**
	 * Marks the element dirty so recalcStyle switches between the hover and link fake classes.
	 */
	public void setFocus(boolean focus){
		super.setFocus(focus);
		setChildNeedsStyleRecalc(true);
		setNeedsStyleRecalc(true);
	}

	public void defaultEventHandler(Event evt){
		KeyboardEvent k = null;
		if( evt.type()== EventType.CLICK||(evt.type()==EventType.KEYPRESS&&focused()))
		{
			k = null;
			if( evt.type() == EventType.KEYPRESS && evt.isKeyboardEvent() )
				k = (KeyboardEvent) evt;

			// Any key other than the center pad goes only to the superclass. A click, or a
			// KEYPRESS that is not a keyboard event, reaches the loader.
			if( k != null && k.keyCode()!=KeyEvent.KEYCODE_DPAD_CENTER) {
				// forward to parent
				super.defaultEventHandler(evt);
				return;
			}

			{
				document().view().loader().urlSelected(m_href);
				evt.setDefaultHandled();
			}

		}
		super.defaultEventHandler(evt);
}

	/**
	 * Only the HTML element children are tested, not the link's own rectangle, so a link without
	 * such children reports false.
	 */
	public boolean visibleTest(IntRect rc){
		HTMLRenderElement child=this.firstHTMLElementChild();
		while(child!=null){
			if(child.visibleTest(rc)){ 
				return true;
			}
			child=child.nextHTMLElementSibling();
		}
		return false;
	}

	public void drawFocusFrame(PaintInfo paintInfo){
		// Only draw the frame when the first child is a block element
		HTMLRenderElement child=this.firstHTMLElementChild();
		if(child!=null && child.isBlock())
			super.drawFocusFrame(paintInfo);
	}

}
