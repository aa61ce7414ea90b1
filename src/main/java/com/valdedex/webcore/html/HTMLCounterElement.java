/*
 * Shows a number that a repeating timer steps toward a limit, and can load a URL once that limit
 * is passed. Properties set the start value, limits, step, interval and format; prepare starts the
 * timer once they describe a valid range. Each tick changes the value and measures the new text,
 * and its width decides between a full relayout and a local repaint.
 */
package com.valdedex.webcore.html;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.valdedex.webcore.css.THcTextStyle;
import com.valdedex.webcore.dom.Document;
import com.valdedex.webcore.platform.Font;
import com.valdedex.webcore.platform.HcUtils;
import com.valdedex.webcore.platform.IntRect;
import com.valdedex.webcore.platform.IntSize;
import com.valdedex.webcore.platform.MyTimer;
import com.valdedex.webcore.platform.OntimerListener;

public class HTMLCounterElement  extends HTMLRenderElement implements OntimerListener {

	private int m_value;

	private String m_text;
	private String m_expired; 
	private int m_interval; 
	private int  m_max;
	private int  m_min;
	private int  m_step;		// +1:-1
	private String m_format; 

	private int m_textWidth;

	private MyTimer m_timer; 

	public HTMLCounterElement(String tagName,Document document){
		super(tagName,document);
		m_typeId=HTMLElementTypeId.EElementTypeCounter;
		m_interval=0;
		m_value=0;
		m_max=0;
		m_min=0;
		m_step=-1;
		m_textWidth=0;
		m_format=null;
		m_timer=new MyTimer(this);

		setBlock(true);
	}

	public void layout(){
		MeasureStatus status=htmlDocument().measureStatus();
		status.SetCurrent(this);

		IntSize dispSize = updateText();
		m_textWidth = dispSize.width();
		dispSize.setHeight(dispSize.height()+4);

		doLayout(status, m_style.Style(), dispSize, false);
	}

	// After text change, this method will return a new size
	public IntSize updateText(){
		// Any non-null format, whatever its text, switches to hours, minutes and seconds: 3725
		// shows as 01:02:05, and with a null format it shows as 3725.
		if (m_format == null) {
			m_text = String.format("%d", m_value);
		} else {
			m_text = String.format("%02d:%02d:%02d", m_value / 3600, (m_value % 3600) / 60,
					((m_value % 3600) % 60));
		}

		return HtmlCtlUtils.TextInPixels(htmlDocument().getFont(m_style.Style().m_textstyle), m_text);
	}

	public void recalcStyle(){
		HTMLDocument doc = htmlDocument();
		m_style.Update(doc);
		super.recalcStyle();
	}

	public void paint(PaintInfo paintInfo){

		Canvas gc=paintInfo.gc;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		IntRect rect = (IntRect)displayRect().clone();
		HcUtils.DrawBackgroundAndBorders(htmlDocument(), gc, rect, m_style.Style());

		Font font = htmlDocument().getFont(m_style.Style().m_textstyle);
		THcTextStyle style = (THcTextStyle)m_style.Style().m_textstyle.clone();

		paint.setTypeface(font.getTypeface());
		paint.setTextSize(font.getSize());

		if(style.hasEColor()){
			int color = style.m_color.Rgb();
			paint.setColor(color);
		}else{
			paint.setColor(Color.BLACK);
		}

		if(style.hasEBackColor()){
			paint.setAlpha(255);
			Paint back = new Paint();
			back.setColor(style.m_backcolor.Rgb());
			gc.drawRect(rect.left(), rect.top(), rect.right(), rect.bottom(), back);
		}else{
			gc.drawColor(Color.TRANSPARENT);
		}

		Paint.FontMetrics fm = paint.getFontMetrics();

		// The baseline sits one pixel above top plus the full ascent-to-descent height.
		int textheight = (int)Math.ceil(fm.descent - fm.ascent);
		// baseline
		gc.drawText(m_text, rect.left(), rect.top()+textheight -1, paint);
	}

	public boolean setProperty(String name,String value){
		if(super.setProperty(name,value)==true){
			return true;
		}
		else if(name.equalsIgnoreCase("value")){
			if(value!=null)
				m_value=HcUtils.StrToInt(value);
			else
				m_value=0;
			// If no max is set yet, the start value becomes the max, so with the default step of
			// -1 and min 0 the counter runs down from the value to 0. A max set earlier is kept.
			if(m_max==0)
				m_max=m_value;
			return true;
		}
		else if(name.equalsIgnoreCase("interval")){
			if(value!="")
				m_interval =HcUtils.StrToInt(value);
			else
				m_interval=1;	// Disallow 0

			// The interval is multiplied by 100 before it reaches the timer: 5 becomes 500, and an
			// empty value becomes 100.
			m_interval=m_interval*100;

			return true;
		}
		else if(name.equalsIgnoreCase("onexpired")){
			m_expired=value;
			return true;
		}
		else if(name.equalsIgnoreCase("format")){
			this.m_format=value;
			return true;
		}
		else if(name.equalsIgnoreCase("max")){
			if(value!=null)
				m_max=HcUtils.StrToInt(value);
			else
				m_max=m_value;
			return true;
		}
		else if(name.equalsIgnoreCase("min")){
			if(value!="")
				m_min=HcUtils.StrToInt(value);
			else
				m_min=0;
			return true;
		}
		else if(name.equalsIgnoreCase("step")){
			if(value!=null)
				m_step=HcUtils.StrToInt(value);
			else
				m_step=-1;
			return true;
		}else if(name.equalsIgnoreCase("style")){
			m_style.SetStyle(value);
			return true;
		}
		return false;
	}

	public String getProperty(String name, String buffer){
		buffer = super.getProperty(name, buffer);
		if(name.equalsIgnoreCase("value")){
			buffer = String.format("%d", m_value);
			return buffer;
		} else if(name.equalsIgnoreCase("interval")){
			buffer = String.format("%d", m_interval);
			return buffer;
		} else if(name.equalsIgnoreCase("onexpired")){
			buffer = m_expired;
			return buffer;
		}
		return buffer;
	}

	public void prepare() {
		super.prepare();

		// A running timer is never started again, so repeated prepare calls do not add a second
		// timer.
		if(m_step!=0 && this.m_max>m_min &&
				m_max>=0 && m_min>=0 && m_interval>0 && m_value>=0 &&
				!m_timer.isActive() )
			m_timer.startRepeating(m_interval);
	}

	public void ontimer(){
		// A tick does nothing unless this element's document is the one the view shows.
		if(htmlDocument() == htmlDocument().view().document()) {
			m_value += m_step;
			// The bound is exclusive: with step -1 and min 0, the tick that reaches 0 still shows
			// it, and the next tick, reaching -1, stops the timer. With a non-empty onexpired, the
			// loader gets it and the display is left as it was.
			if((this.m_step>0 && m_value>m_max) ||
					(m_step<0 && m_value<m_min) )
			{
				m_timer.stop();

				if(m_expired!=null && m_expired.length()!=0) {
					htmlDocument().view().loader().urlSelected(m_expired);
					return;
				}
			}
			int width = updateText().width();
			// A change of width needs a relayout and repaint of the view; the same width repaints
			// only this element.
			if(width != m_textWidth)
			{
				m_textWidth = width;
				htmlDocument().view().setNeedsLayout(true);
				htmlDocument().view().repaint();
			} else
				repaint();
		}
	}
}
