/*
 * Represents a clickable region of an image map, placed by corner points parsed from its coords
 * when the shape is rect. Layout acts only when the parent is a map element with an associated
 * image, and then places the region relative to that image. It paints only a focus indicator, and
 * a click or a center-pad key down while focused passes href to the view's loader.
 */
package com.valdedex.webcore.html;

import android.view.KeyEvent;

import com.valdedex.webcore.dom.Document;
import com.valdedex.webcore.dom.Event;
import com.valdedex.webcore.dom.EventType;
import com.valdedex.webcore.dom.KeyboardEvent;
import com.valdedex.webcore.platform.IntPoint;

public class HTMLAreaElement extends HTMLRenderElement {

	private String m_alt;
	private String m_href;
	private String m_shape;
	private String m_coords;

	private IntPoint m_tl = new IntPoint();
	private IntPoint m_br = new IntPoint();

	public HTMLAreaElement(String tagName,Document document){
		super(tagName,document);
		m_typeId=HTMLElementTypeId.EElementTypeArea;
		setBlock(true);
	}

	public void layout(){
		MeasureStatus status=htmlDocument().measureStatus();
		status.SetCurrent(this);

		// With any other parent, or a map without an image, location and size are left untouched.
		if(parentRenderElement().typeId()==HTMLElementTypeId.EElementTypeMap) {
			HTMLMapElement mapEle=(HTMLMapElement)parentRenderElement();
			if(mapEle.m_imageElement!=null) {
				HTMLImageElement imgEle=mapEle.m_imageElement;
				// Corners may come in either order: the smaller coordinate is the origin and the
				// absolute difference is the size. With m_tl (50,20) and m_br (10,60), the region
				// starts at image x+10, y+20 and is 40 by 40.
				IntPoint ptPos=new IntPoint(imgEle.x()+(this.m_br.x()-this.m_tl.x()>0?this.m_tl.x():this.m_br.x()),
						imgEle.y()+(this.m_br.y()-this.m_tl.y()>0?this.m_tl.y():this.m_br.y()));
				this.setLocation(ptPos);
				setWidth(this.m_br.x()-this.m_tl.x()>0?this.m_br.x()-this.m_tl.x():this.m_tl.x()-this.m_br.x());
				setHeight(this.m_br.y()-this.m_tl.y()>0?this.m_br.y()-this.m_tl.y():this.m_tl.y()-this.m_br.y());

				this.contentRect().setLocation(ptPos);
				this.contentRect().setWidth(this.m_br.x()-this.m_tl.x()>0?this.m_br.x()-this.m_tl.x():this.m_tl.x()-this.m_br.x());
				this.contentRect().setHeight(this.m_br.y()-this.m_tl.y()>0?this.m_br.y()-this.m_tl.y():this.m_tl.y()-this.m_br.y());
			}
		}

	}

	/**
	 * Only a focus indicator is drawn, and only while focused; the region itself is never painted.
	 */
	public void paint(PaintInfo paintInfo){
		if(focused()) {
			drawFocus(paintInfo);
		}
	}

	public boolean setProperty(String name,String value){
		if(super.setProperty(name,value)==true){
			return true;
		}else if(name.equalsIgnoreCase("shape")){
			m_shape = value;
			return true;
		}else if(name.equalsIgnoreCase("coords")){
			m_coords = value;
			// The corners are parsed only if shape is already rect when coords arrives, so shape
			// must be set first.
			if(m_shape!=null && m_shape!="" && m_shape.equalsIgnoreCase("rect") && m_coords!=null) {
				HTMLParser.ParsePoint(m_coords,m_tl,m_br);
			}
			return true;
		}else if(name.equalsIgnoreCase("href")){
			m_href=value;
			return true;
		}else if(name.equalsIgnoreCase("alt")){
			m_alt=value;
			return true;
		}else if(name.equalsIgnoreCase("class")){
			m_style.SetClass(value);
			return true;
		}else if(name.equalsIgnoreCase("style")){
			m_style.SetStyle(value);
			return true;
		}else if(name.length()>=6 && name.substring(0, 6).equalsIgnoreCase("style.")){
			m_style.SetSingleStyle(name.substring(6),value);
			return true;
		}
		return false;
	}
	public String getProperty(String name,String buffer){
		buffer=super.getProperty(name,buffer);
		if(name.equalsIgnoreCase("href")){
			buffer=m_href;
			return buffer;
		}else if(name.equalsIgnoreCase("alt")){
			buffer=m_alt;
			return buffer;
		}else if(name.equalsIgnoreCase("shape")){
			buffer=m_shape;
			return buffer;
		}else if(name.equalsIgnoreCase("coords")){
			buffer=m_coords;
			return buffer;
		}else if(name.equalsIgnoreCase("class")){
			buffer=m_style.Class();
			return buffer;
		}else if(name.length()>=6 && name.substring(0, 6).equalsIgnoreCase("style.")){
			m_style.GetSingleStyle(name.substring(6),buffer);
			return buffer;
		}
		return buffer;
	}

	public boolean isFocusable(){
		return true;
	}

	public  void defaultEventHandler(Event evt){
		KeyboardEvent k = null;
		// Reacts to KEYDOWN, where the anchor reacts to KEYPRESS; any other key goes only to the
		// superclass.
		if( evt.type()== EventType.CLICK||(evt.type()==EventType.KEYDOWN&&focused()))
		{
			k = null;
			if( evt.type() == EventType.KEYDOWN && evt.isKeyboardEvent() )
				k = (KeyboardEvent) evt;

			if( k != null && k.keyCode()!=KeyEvent.KEYCODE_DPAD_CENTER) {
				super.defaultEventHandler(evt);
				return;
			}

			// The link is followed only when a view exists and href is non-empty; the event is not
			// marked handled.
			if(document().view()!=null && m_href!=null && m_href.length()!=0) {
				document().view().loader().urlSelected(m_href);
			}
		}
		super.defaultEventHandler(evt);
	}

}
