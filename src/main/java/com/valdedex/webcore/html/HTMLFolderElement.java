/*
 * Collapsible folder header: it draws a caption bar with a double-chevron marker and, when clicked
 * or activated with the centre key, shows or hides a target element called its context. The
 * context is the element named by the context property, or the next element sibling when none is
 * set, and it is resolved again on each layout, so a toggle does nothing until layout has run
 * once. The expand flag is shared state: setProperty and the event handler write it, layout turns
 * it into the context's visibility, the event handler turns it into the context's display, and
 * paint picks the chevron direction from it.
 */
package com.valdedex.webcore.html;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.KeyEvent;

import com.valdedex.webcore.css.CHcStyle;
import com.valdedex.webcore.css.RHcStyle;
import com.valdedex.webcore.css.THcSelector;
import com.valdedex.webcore.css.THcTextStyle;
import com.valdedex.webcore.dom.Document;
import com.valdedex.webcore.dom.Event;
import com.valdedex.webcore.dom.EventType;
import com.valdedex.webcore.dom.KeyboardEvent;
import com.valdedex.webcore.platform.Font;
import com.valdedex.webcore.platform.HcUtils;
import com.valdedex.webcore.platform.IntPoint;
import com.valdedex.webcore.platform.IntRect;
import com.valdedex.webcore.platform.IntSize;

public class HTMLFolderElement extends HTMLRenderElement {

	public HTMLFolderElement(String tagName, Document document)
	{
		super(tagName, document);
		m_typeId = HTMLElementTypeId.EElementTypeFolder;
		// The folder class is set here, but a later class property replaces it through
		// setProperty.
		m_style.SetClass("folder");
		m_buttonStyle = new RHcStyle();
		m_buttonStyle.SetTag(tagName);
		// Folders start collapsed, and the context stays unknown until layout resolves it.
		m_expand = false;
		m_context = null;
		setBlock(true);
	}

	@Override
	public void layout()
	{
		// Marks this element as the one being measured before any position is read or changed.
		MeasureStatus status = htmlDocument().measureStatus();
		status.SetCurrent(this);

		// Set visibility due to expand property
		if( m_contextId != null )
		{
			// The cast requires the element found for that id to be an HTMLRenderElement.
			m_context = (HTMLRenderElement)(htmlDocument().getElementById(m_contextId));
		}
		else
		{
			m_context = nextHTMLElementSibling();
		}
		// Visibility follows the expand flag on every layout, so a folder created with
		// expand=false hides its context from the first layout on.
		if( m_context != null )
		{
			if( m_expand )
			{
				m_context.SetStyle("visibility", "visible");
			}
			else
			{
				m_context.SetStyle("visibility", "hidden");
			}
		}

		// The pen position is copied before NewLine moves it, so the saved point keeps where the
		// folder started.
		m_point = (IntPoint) status.m_position.clone();

		status.NewLine(false);

		// Only the width of the parent's content area is used, so the header spans the full parent
		// width.
		IntRect rect = (IntRect)parentRenderElement().contentRect().clone();

		Font font = htmlDocument().getFont(m_style.Style().m_textstyle);

		// Height is the font height plus 8, but never under 22: a 12-pixel font gives 20, which is
		// raised to 22, and an 18-pixel font gives 26.
		doLayout(status,
				m_style.Style(),
				new IntSize(rect.width(), max(HtmlCtlUtils.HeightInPixels(font)+8, 22)), false);

		// After the header the pen moves 3 pixels down and back to x=3, so the content that
		// follows starts just below it with a small indent.
		status.m_position.setY(status.m_position.y() + 3);	// Create some space
		status.m_position.setX(3);
	}

	private int max(int i, int j)
	{
		return i > j ? i : j ;
	}

	@Override
	public void recalcStyle()
	{
		HTMLDocument doc = htmlDocument();
		// The style is refreshed against the document first; the base recalculation below runs
		// whether or not Update reports a change.
		if(m_style.Update(doc))
		{
			if (m_style.Style().m_textstyle.hasESize())
				m_style.Style().m_textstyle.ESize = true;
		}

		super.recalcStyle();
	}

	@Override
	public void paint(PaintInfo paintInfo)
	{
		Canvas gc = paintInfo.gc;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Nothing is drawn when the display rectangle lies wholly above or wholly below the area
		// being repainted.
		IntRect rect = (IntRect)displayRect().clone();
		if (rect.bottom() < paintInfo.rect.top() || rect.top() > paintInfo.rect.bottom())
			return;

		// Fill background and borders
		if(focused())
		{
			// A focused folder gets the focus style's background and a white marker; otherwise it
			// gets its normal background and a dark grey marker.
			drawFocus(paintInfo);
			paint.setColor(Color.rgb(255,255,255));
		}
		else
		{
			HcUtils.DrawBackgroundAndBorders(htmlDocument(), gc, rect, m_style.Style());
			paint.setColor(Color.rgb(51,51,51));
		}

		//	draw button
		if(!m_expand)
		{
			// draw an arrow button
			Point p1 = new Point(); Point p2 = new Point(); Point p3 = new Point();
			// Collapsed: two chevrons point up, each spanning right-17 to right-11 with its apex 3
			// pixels above its ends; with top 0 and height 30 the first has ends at y=20 and apex
			// at 17, and the second, 5 pixels higher, has ends at 15 and apex at 12.
			p1.set(rect.right()-17, rect.top() + (rect.height() * 2) / 3);
			p2.set(rect.right()-14, rect.top() + (rect.height() * 2) / 3 - 3);
			p3.set(rect.right()-11, rect.top() + (rect.height() * 2) / 3);
			gc.drawLine(p2.x, p2.y, p1.x, p1.y, paint);
			gc.drawLine(p2.x, p2.y, p3.x, p3.y, paint);
			p1.set(rect.right()-17, rect.top() + (rect.height() * 2) / 3 -5);
			p2.set(rect.right()-14, rect.top() + (rect.height() * 2) / 3 - 3 - 5);
			p3.set(rect.right()-11, rect.top() + (rect.height() * 2) / 3 - 5);
			gc.drawLine(p2.x, p2.y, p1.x, p1.y, paint);
			gc.drawLine(p2.x, p2.y, p3.x, p3.y, paint);
		}
		else
		{
			// draw an arrow button
			Point p1 = new Point(); Point p2 = new Point(); Point p3 = new Point();
			// Expanded: the chevrons point down from a third of the height; with top 0 and height
			// 30 the first has ends at y=10 and apex at 13, and the second has ends at 15 and apex
			// at 18.
			p1.set(rect.right()-17, rect.top() + (rect.height() / 3));
			p2.set(rect.right()-14, rect.top() + (rect.height() / 3) + 3);
			p3.set(rect.right()-11, rect.top() + (rect.height() / 3));
			gc.drawLine(p2.x, p2.y, p1.x, p1.y, paint);
			gc.drawLine(p2.x, p2.y, p3.x, p3.y, paint);
			p1.set(rect.right()-17, rect.top() + (rect.height() / 3) + 5);
			p2.set(rect.right()-14, rect.top() + (rect.height() / 3) + 3 + 5);
			p3.set(rect.right()-11, rect.top() + (rect.height() / 3) + 5);
			gc.drawLine(p2.x, p2.y, p1.x, p1.y, paint);
			gc.drawLine(p2.x, p2.y, p3.x, p3.y, paint);
		}



		// Draw text
		IntRect textRect = new IntRect(new IntPoint(rect.topLeft().x() + 10, rect.topLeft().y() + 0),
									   new IntSize(rect.width() - 10 * 2, rect.height()));
		// The text box is inset 10 pixels from the left and right edges of the header, then shrunk
		// by 2 more.
		textRect.Shrink(2,2);

		THcTextStyle style = (THcTextStyle)m_style.Style().m_textstyle.clone();
		Font font = htmlDocument().getFont(style);
		int x, y;

		// Draw text
		gc.drawColor(Color.TRANSPARENT);
		paint.setTextSize(font.getSize());
		paint.setTypeface(font.getTypeface());

		// The marker's paint is reused here, so the text colour replaces the marker colour; with
		// no text colour the caption is black, even on a focused folder.
		if (style.hasEColor())
		{
			int rgb = style.m_color.Rgb();
			paint.setColor(rgb);
		}
		else
			paint.setColor(Color.BLACK);

		if (style.hasEBackColor())
		{
			// The text paint is forced fully opaque, and the back colour fills only the caption's
			// measured width, not the whole header.
			paint.setAlpha(255);
			Paint back = new Paint();
			back.setColor(style.m_backcolor.Rgb());
			gc.drawRect(textRect.left(), textRect.top(), textRect.left() + paint.measureText(m_caption), textRect.bottom(), back);
		}
		else
			gc.drawColor(Color.TRANSPARENT);
		x = textRect.location().x();
		// The baseline sits a third of the box height above the bottom, plus 2: an 18-pixel box
		// gives bottom - 6 + 2, which is 4 pixels above the bottom.
		int height = textRect.height() / 3;
		y = textRect.bottom() - height + 2;

		gc.drawText(m_caption, x, y, paint);
	}

	@Override
	public boolean setProperty(String name, String value)
	{
		// id and name are handled by the base first; the empty block just falls through to return
		// true.
		if( super.setProperty(name, value) )
		{
		}
		else if( name.equalsIgnoreCase("caption") )
		{
			m_caption = value;
		}
		else if( name.equalsIgnoreCase("expand") )
		{
			// Only "true", in any case, expands the folder; any other value, including an empty
			// one, collapses it.
			if( value.equalsIgnoreCase("true") )
			{
				m_expand = true;
			}
			else
			{
				m_expand = false;
			}
		}
		else if( name.equalsIgnoreCase("context") )
		{
			// A new context id takes effect at the next layout, when the context is resolved
			// again.
			m_contextId = value;
		}
		else if( name.equalsIgnoreCase("class") )
		{
			m_style.SetClass(value);
		}
		else if( name.equalsIgnoreCase("style") )
		{
			m_style.SetStyle(value);
		}
		else if( name.length() >= "style.".length()
				&& name.substring(0,"style.".length()).equalsIgnoreCase("style.") )
		{
			// A name such as "style.color" is cut after the prefix, so SetSingleStyle receives
			// "color" and the value; the prefix itself is matched regardless of case.
			m_style.SetSingleStyle(name.substring("style.".length()), value);
		}
		else
		{
			return false;
		}
		return true;
	}

	@Override
	public String getProperty(String name, String buffer)
	{
		String value = buffer;
		// The base result is the default; names matched below override it, and any other name
		// returns what the base gave, which is the buffer.
		value = super.getProperty(name, buffer);
		if( name.equalsIgnoreCase("caption") )
		{
			value = m_caption;
		}
		else if( name.equalsIgnoreCase("expand") )
		{
			// expand always reads back as "true" or "false", whatever string was used to set it.
			if( m_expand )
				value = "true";
			else
				value = "false";
		}
		else if( name.equalsIgnoreCase("context") )
		{
			value = m_contextId;
		}
		else if( name.equalsIgnoreCase("class") )
		{
			value = m_style.Class();
		}
		else if( name.length() >= "style.".length()
				&& name.substring(0,"style.".length()).equalsIgnoreCase("style.") )
		{
			m_style.GetSingleStyle(name.substring("style.".length()), value);
		}
		return value;
	}

	@Override
	public boolean isFocusable()
	{
		return true;
	}

	@Override
	public void defaultEventHandler(Event evt)
	{
		// Clicks always qualify; key presses qualify only while the folder has focus.
		if( evt.type() == EventType.CLICK || (evt.type() == EventType.KEYPRESS && focused()))
		{
			KeyboardEvent keyEvt = null;
			if( evt.type() == EventType.KEYPRESS
					&& evt.isKeyboardEvent() )
			{
				keyEvt = (KeyboardEvent)evt;
			}
			// only the centre key toggles the folder
			if( keyEvt != null
			&& keyEvt.keyCode() != KeyEvent.KEYCODE_DPAD_CENTER )
			{
				// Other keys go to the base handler and end processing here, without toggling.
				super.defaultEventHandler(evt);
				return ;
			}
			// Before the first layout, or when no context was found, the event stops here and the
			// base handler is not called.
			if( m_context == null )
			{
				return ;
			}
			// The toggle drives display while layout drives visibility from the same flag, so both
			// follow the new state once layout runs.
			if( m_expand )
			{
				m_context.SetStyle("display", "none");
				m_expand = false;
			}
			else
			{
				m_context.SetStyle("display", "block");
				m_expand = true;
			}
			// Layout is redone at once because the context's display changed, and scroll is
			// updated after it so it sees the new sizes.
			setNeedsLayout(true, true);
			document().updateLayout();
			document().view().updateScroll();		
		}
		// A click or centre key that toggled the folder also reaches the base handler.
		super.defaultEventHandler(evt);
	}

	@Override
	public void drawFocusFrame(PaintInfo paintInfo)
	{
		// Don't draw default focus frame.
	}

	@Override
	public void drawFocus(PaintInfo paintInfo)
	{
		// Called from paint when the folder is focused; it takes the place of the normal
		// background drawing.
		Canvas gc = paintInfo.gc;
		IntRect rect = (IntRect)displayRect().clone();

		// Find the focused color
		CHcStyle style = htmlDocument().getStyle(tagName(),
			m_style.Class(),
			THcSelector.EFCFocus, 0);
		// Draws with the style found for this tag, class and focus selector rather than with the
		// element's own style.
		HcUtils.DrawBackgroundAndBorders(htmlDocument(), gc, rect, style);
	}

	/*
	 * Private Members
	 */
	private boolean m_expand;
	/**
	 * Id of the element to toggle; null means the next element sibling is used.
	 */
	private	String m_contextId;
	/**
	 * Resolved on each layout and read by the event handler when toggling.
	 */
	private	HTMLRenderElement m_context;
	/**
	 * The caption starts empty, so the back colour box has zero width until a caption is set.
	 */
	private	String m_caption = "";
	public RHcStyle m_buttonStyle;
	private IntPoint m_point;

};
