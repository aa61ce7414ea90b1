/*
 * Horizontal rule: block layout places a line of configurable width, thickness, colour and
 * alignment inside the parent's content box, and paint strokes it at mid-height. setProperty
 * parses width, size, color and align into the length, colour and alignment fields that layout and
 * paint read, and an empty width or size restores the defaults.
 */
package com.valdedex.webcore.html;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.valdedex.webcore.css.THcAlign;
import com.valdedex.webcore.css.THcColor;
import com.valdedex.webcore.css.THcLength;
import com.valdedex.webcore.dom.Document;
import com.valdedex.webcore.platform.IntPoint;
import com.valdedex.webcore.platform.IntRect;

public class HTMLHrElement extends HTMLRenderElement {

	private static final String KDefaultHeight = "1";
	private static final String KDefaultWidth = "%98";
	
	private THcColor iColor;
	private THcLength iWidth;
	private THcLength iHeight;
	private THcAlign iAlign;

	public HTMLHrElement(String name, Document parent) {
		super(name, parent);
		m_typeId = HTMLElementTypeId.EElementTypeHr;
		iColor = new THcColor();
		// The colour defaults to black until a color attribute is parsed.
		iColor.m_rgb = Color.BLACK;
		iWidth = new THcLength();
		iHeight = new THcLength();
		HTMLParser.ParseLength(KDefaultWidth, iWidth, false);
		HTMLParser.ParseLength(KDefaultHeight, iHeight, false);		
		iAlign = new THcAlign();
		// Left alignment is the default, so layout keeps the current x unless center or right is
		// set.
		iAlign.ELeft = true;
		setBlock(true);
	}
	
	@Override
	public void layout() {
		MeasureStatus status = htmlDocument().measureStatus();
		status.SetCurrent(this);
		// Starts on a new line, so the rule never shares a line with earlier inline content.
		status.NewLine(false);
		
		IntRect rect = parentRenderElement().contentRect();
		
		// Width and height are resolved against the parent's content box, so relative lengths
		// scale with it.
		setWidth(iWidth.GetRealValue(rect.width(), rect.width()));
		setHeight(iHeight.GetRealValue(rect.height(), rect.height()));
		setX(status.m_position.x());
		setY(status.m_position.y() + 3);
		
		if (iAlign.ECenter) {
		    if (width() < rect.width())
		        setX(x() + ((rect.width() - width()) >> 1));
		} else if (iAlign.ERight) {
		    if (width() < rect.width())
		        setX(rect.left() + rect.width() - width());
		}
		
		status.m_position.setX(x() + width());
		status.m_position.setY(y() + height() + 3);
		status.NewLine(false);
	}

	@Override
	public void paint(PaintInfo paintInfo) {
		Canvas gc = paintInfo.gc;
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(iColor.Rgb());
		paint.setStyle(Paint.Style.STROKE);
		
		// Moves a copy, so the element's own location is not changed.
		IntPoint p = (IntPoint) location().clone();
		p.move(m_offsetPoint.x(), m_offsetPoint.y());
		// Strokes the rule along its vertical middle: half the height below the top.
		p.move(0, height() >> 1);
		
		 Path path = new Path();
		     path.moveTo(p.x(), p.y());
		     p.move(width(), 0);
		     path.lineTo(p.x(), p.y());
		     gc.drawPath(path, paint);
		
	}
	
	@Override
	public boolean setProperty(String attribute, String value) {
		if (super.setProperty(attribute, value))
			return true;
		
	    if (attribute.equalsIgnoreCase("width")) {
	        if ("".equals(value))
	            HTMLParser.ParseLength(KDefaultWidth, iWidth, false);
	        else
	        	HTMLParser.ParseLength(value, iWidth, false);
	    } else if (attribute.equalsIgnoreCase("size")) {
	        if ("".equals(value))
	            HTMLParser.ParseLength(KDefaultHeight, iHeight, false);
	        else
	        	HTMLParser.ParseLength(value, iHeight, false);
	    } else if (attribute.equalsIgnoreCase("color")) {
	    	HTMLParser.ParseColor(value, iColor);
	    } else if (attribute.equalsIgnoreCase("align")) {
	    	HTMLParser.ParseAlign(value, iAlign);
	    } else
	        return false;
	    
	    return true;
	}
	
	@Override
	public String getProperty(String attribute , String buffer)
	{
		return super.getProperty(attribute, buffer);
	}
}
