/*
 * Implements a focusable block menu: a caption drawn like a button and, while popped up, a column
 * of HTMLMenuItem rows drawn below it. recalcStyle measures the captions to size the rows, and
 * layout sizes the caption box and applies any fixed row width or height from the item style. Key
 * presses drive the state. D-pad center opens the menu, which registers it as the document's popup
 * node and computes m_menuItemsRect. When the menu is open, D-pad center follows the selected
 * item's m_onClick through the loader and then closes it, while D-pad up and down move
 * m_selectedIndex. paint reads m_popupedMenu, m_selectedIndex, m_menuItemsRect and m_itemSize,
 * which these methods set.
 */
package com.valdedex.webcore.html;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.KeyEvent;

import com.valdedex.webcore.css.CHcStyle;
import com.valdedex.webcore.css.RHcLightStyle;
import com.valdedex.webcore.css.RHcStyle;
import com.valdedex.webcore.css.THcSelector;
import com.valdedex.webcore.css.THcTextStyle;
import com.valdedex.webcore.dom.Document;
import com.valdedex.webcore.dom.Event;
import com.valdedex.webcore.dom.EventType;
import com.valdedex.webcore.dom.KeyboardEvent;
import com.valdedex.webcore.platform.Font;
import com.valdedex.webcore.platform.HcUtils;
import com.valdedex.webcore.platform.IntRect;
import com.valdedex.webcore.platform.IntSize;

import java.util.ArrayList;

public class HTMLMenuElement extends HTMLRenderElement {

	private String 	m_caption = "";

	/**
	 * Row style; its text style inherits from the element style in recalcStyle.
	 */
	private RHcStyle		m_itemStyle = new RHcStyle();
	/**
	 * Selected-row style; its text style inherits from m_itemStyle, and paint uses it only when it
	 * is not null.
	 */
	private RHcLightStyle	m_itemFocusStyle = new RHcLightStyle();

	private ArrayList<HTMLMenuItem> m_menuItems = new ArrayList<HTMLMenuItem>();
	private boolean			m_popupedMenu;
	/**
	 * -1 means no row is selected; otherwise it ranges from 0 to size-1.
	 */
	private int				m_selectedIndex;

	/**
	 * Set by popupMenu to sit directly under the caption; it is also the only area repainted when
	 * the selection changes or the menu closes.
	 */
	private IntRect			m_menuItemsRect = new IntRect();
	/**
	 * Width only grows in recalcStyle; a fixed width or height from the item style overrides it in
	 * layout.
	 */
	private IntSize			m_itemSize = new IntSize();

	public HTMLMenuElement(String tagName, Document document) {
		super(tagName, document);

		m_typeId = HTMLElementTypeId.EElementTypeMenu;

		m_popupedMenu = false;
		m_selectedIndex = -1;

		super.setBlock(true);
	}
	
	@Override
	public String getProperty(String name, String buffer) {
		String property = super.getProperty(name, buffer);
		
		// For "class", the style's class replaces whatever the superclass returned.
		if (name.equalsIgnoreCase("class"))
			property = m_style.Class();
		
		return property;
	}

	@Override
	public boolean setProperty(String name, String value) {
		// The superclass gets the first chance; the names below are matched ignoring case. An
		// onclick attribute is consumed here and returns true without changing state.
		if (super.setProperty(name, value)) {
			return true;
		} else if (name.equalsIgnoreCase("caption")) {
			m_caption = value;
		} else if (name.equalsIgnoreCase("onclick")) {

		} else if (name.equalsIgnoreCase("align")) {
			m_style.SetSingleStyle("align", value);
		} else if (name.equalsIgnoreCase("class")) {
			m_style.SetClass(value);
		} else if (name.equalsIgnoreCase("style")) {
			m_style.SetStyle(value);
		} else if (name.equalsIgnoreCase("focus-style")) {
			m_focusStyle.SetStyle(value);
		} else if (name.equalsIgnoreCase("item-style")) {
			m_itemStyle.SetStyle(value);
		} else if (name.equalsIgnoreCase("item-focus-style")) {
			m_itemFocusStyle.SetStyle(value);
		} else if (name.length() >= 6 && name.substring(0, 6).equalsIgnoreCase("style.")) {
			m_style.SetSingleStyle(name.substring(6), value);
		} else {
			return false;
		}

		return true;
	}
	
	@Override
	public void paint(PaintInfo paintInfo) {
		Canvas gc = paintInfo.gc;
		IntRect menuRect = displayRect();
		THcTextStyle style;
		
		Font font;
		font = htmlDocument().getFont(m_style.Style().m_textstyle);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(font.getTypeface());
		paint.setTextSize(font.getSize());

		HcUtils.DrawBackgroundAndBorders(htmlDocument(), gc, menuRect,
				m_style.Style());

		// The focus style applies only while no item is selected.
		if (focused() && m_selectedIndex == - 1) {
			// The focus text style is looked up from the document by tag name with the EFCFocus
			// selector.
			CHcStyle focusedStyle = htmlDocument().getStyle(
					tagName(), tagName(),
					THcSelector.EFCFocus, m_style.Attribute());
			style = focusedStyle.m_textstyle;
		} else {
			style = m_style.Style().m_textstyle;
		}
		
		if (m_caption.length() > 0) {
			int rgb;
			// A text style with no colour falls back to black; the same rule applies to the rows
			// below.
			if (style.hasEColor()) {
				rgb = style.m_color.Rgb();
				paint.setColor(rgb);
			} else {
				paint.setColor(Color.BLACK);
			}
	
			if (style.hasEBackColor()) {
				paint.setAlpha(255);
				Paint back = new Paint();
				back.setColor(style.m_backcolor.Rgb());
				gc.drawRect(menuRect.left(), menuRect.top(), menuRect.right(), menuRect.bottom(), back);
			} else {
				gc.drawColor(Color.TRANSPARENT);
			}
		
			int x, y;
			int textwidth, textheight;
			textwidth = (int)paint.measureText(m_caption);
			// The caption is centred. The baseline is the top gap minus ascent, and ascent is
			// negative. Example: height 40, ascent -15, descent 5 gives a text height of 20 and y
			// = 10 + 15 = 25.
			x = (menuRect.width() - textwidth) / 2;
			Paint.FontMetrics fm = paint.getFontMetrics();
			textheight = (int)Math.ceil(fm.descent - fm.ascent);
			y = (menuRect.height() - textheight) / 2 - (int) fm.ascent;
			
			gc.drawText(m_caption, menuRect.left() + x, menuRect.top() + y, paint);
		}

		if (m_popupedMenu) {
			font = htmlDocument().getFont(m_itemStyle.Style().m_textstyle);

			// The rect is cloned so that moving it row by row leaves m_menuItemsRect intact for
			// repaints.
			IntRect itemRect = (IntRect) m_menuItemsRect.clone();
			itemRect.setHeight(m_itemSize.height());

			for (int n = 0; n < m_menuItems.size(); n++) {
				if (m_selectedIndex == n && !m_itemFocusStyle.IsNull()) {
					HcUtils.DrawBackgroundAndBorders(htmlDocument(), gc, itemRect,
							m_itemFocusStyle.Style());
					style = m_itemFocusStyle.Style().m_textstyle;
					font = htmlDocument().getFont(m_itemFocusStyle.Style().m_textstyle);
				} else {
					HcUtils.DrawBackgroundAndBorders(htmlDocument(), gc, itemRect,
							m_itemStyle.Style());
					style = m_itemStyle.Style().m_textstyle;
					font = htmlDocument().getFont(m_itemStyle.Style().m_textstyle);
				}
				int rgb;
				if (style.hasEColor()) {
					rgb = style.m_color.Rgb();
					paint.setColor(rgb);
				} else {
					paint.setColor(Color.BLACK);
				}
				
				if (style.hasEBackColor()) {
					paint.setAlpha(255);
					Paint back = new Paint();
					back.setColor(style.m_backcolor.Rgb());
					gc.drawRect(itemRect.left(), itemRect.top(), itemRect.right(), itemRect.bottom(), back);
				} else {
					gc.drawColor(Color.TRANSPARENT);
				}
				// Row text is left-aligned, with its baseline at the row bottom minus the paint's
				// descent.
				gc.drawText(m_menuItems.get(n).m_caption, itemRect.left(), itemRect.bottom() - paint.descent(), paint);

				// Each row is one item height below the previous one.
				itemRect.move(0, m_itemSize.height());
			}
		}
	}

	@Override
	public void recalcStyle() {
		HTMLDocument doc  = htmlDocument();
		// The element style is updated before the superclass recalculation and before the row
		// style inherits from it.
		m_style.Update(doc);
		super.recalcStyle();
		// Runs only when Update recomputed the item style. Item width grows to the widest caption.
		// When the width is fixed, only the first caption is measured.
		if (m_itemStyle.Update(doc)) {
			m_itemStyle.Style().m_textstyle.inherit(m_style.Style().m_textstyle);
			if (!m_itemStyle.IsSetStyleEwidth()
					|| !m_itemStyle.IsSetStyleEHeight()) {
				IntSize size = new IntSize();
				final Font font;
				font = htmlDocument().getFont(
						m_itemStyle.Style().m_textstyle);

				boolean widthFixed = m_itemStyle.IsSetStyleEwidth();
				String text;
				int length = m_menuItems.size();
				for (int i = 0; i < length; i++) {
					text = m_menuItems.get(i).m_caption;
					size = HcUtils.GetTextDimensionsInPixels(font, text);
					// Width only grows, so the widest caption measured sets it; with a fixed
					// width, the loop stops after the first caption.
					if (m_itemSize.width() < size.m_width) {
						m_itemSize.setWidth(size.m_width);
					}
					if (widthFixed) {
						break;
					}
				}
				// Row height is the last measured text height plus half, with a floor of 20. For
				// example, 16 gives 24, and 10 gives 15, which is raised to 20.
				m_itemSize.setHeight(max(size.m_height + (size.m_height >> 1), 20));
			}
		}

		if (m_itemFocusStyle.Update(doc)) {
			m_itemFocusStyle.Style().m_textstyle.inherit(m_itemStyle.Style().m_textstyle);
		}
	}
	
	@Override
	public boolean isFocusable() {
		return true;
	}

	public boolean addMenuItem(HTMLMenuItem item) {
		m_menuItems.add(item);
		return true;
	}

	public ArrayList<HTMLMenuItem> menuItems() {
		return	m_menuItems;
	}
	

	@Override
	public void layout() {
		MeasureStatus status = htmlDocument().measureStatus();
		status.SetCurrent(this);

		m_style.Update(htmlDocument());

		IntSize size = new IntSize();
		int width = 0;
		// With no caption, the intrinsic width stays 0 and the height is 20. With a caption, the
		// width is measured in the row text style's font and the height is at least 20.
		if (m_caption.length() == 0) {
			size.m_width = 20;
			size.m_height = 20;
		} else {
			final Font font;
			font = htmlDocument().getFont(
					m_itemStyle.Style().m_textstyle);
			size = HcUtils.GetTextDimensionsInPixels(font,
					m_caption);
			width = size.m_width;
		}
		int height = max(size.m_height, 20);

		doLayout(status, m_style.Style(), new IntSize(width, height), false);

		// A fixed row width is resolved against the parent's frame width and this frame's width,
		// replacing the measured width.
		if (m_itemStyle.IsSetStyleEwidth() == true) {			
			int itemWidth = m_itemStyle.Style().m_width.GetRealValue(
			parentRenderElement().frameRect().width(),
			frameRect().width());
			m_itemSize.setWidth(itemWidth);
		}

		if (m_itemStyle.IsSetStyleEHeight() == true) {
			int itemHeight = m_itemStyle.Style().m_height
				.GetRealValue(
						parentRenderElement().frameRect().height(),
						frameRect().height());
			m_itemSize.setHeight(itemHeight);
		}
	}

	private int max(int a, int b) {
		return a > b ? a : b;
	}
	
	@Override
	public void defaultEventHandler(Event evt) {
		// Handling applies only when items exist. Of the listed types, only keyboard KEYPRESS
		// events reach handleKeyEvent, and every event still goes on to the superclass.
		if (m_menuItems.size() > 0) {
			if (evt.type() == EventType.CLICK
					|| evt.type() == EventType.KEYPRESS
					|| evt.type() == EventType.MOUSEDOWN
					|| evt.type() == EventType.MOUSEUP) {
				if (!evt.isMouseEvent()) {
					if (evt.type() == EventType.KEYPRESS && evt.isKeyboardEvent()) {
						final KeyboardEvent keyEvent = (KeyboardEvent) evt;
						handleKeyEvent(keyEvent);
					}
				}
			}
		}
		
		super.defaultEventHandler(evt);
	}

	private void handleKeyEvent(KeyboardEvent keyEvent) {
		int keyCode = keyEvent.keyCode();
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			if (m_popupedMenu == false) {
				popupMenu();
			} else {
				// With no selection (-1), center just closes the menu without following a URL.
				if (document().view() != null && m_selectedIndex >= 0) {
					document().view().loader()
							.urlSelected(
									m_menuItems
											.get(m_selectedIndex).m_onClick);
				}
				closeMenu();
			}
		} else if (m_popupedMenu && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			// Down wraps past the last row to "none". With 3 items: 2 → 3 → -1, and the next press
			// gives 0.
			m_selectedIndex++;
			if (m_selectedIndex >= m_menuItems.size()) {
				m_selectedIndex = -1;
			}
			document().view().repaintRect(m_menuItemsRect);
		} else if (m_popupedMenu && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			// Up from "none" wraps to the last row. With 3 items: -1 → -2 → 2.
			m_selectedIndex--;
			if (m_selectedIndex < -1) {
				m_selectedIndex = m_menuItems.size() - 1;
			}
			document().view().repaintRect(m_menuItemsRect);
		} 
	}

	private void popupMenu() {
		if (m_popupedMenu == false) {
			m_popupedMenu = true;
			m_selectedIndex = -1;
			// Registered as the popup node until closeMenu clears it.
			htmlDocument().setPopupNode(this);

			final IntRect menuRect = displayRect();
			m_menuItemsRect.setLeft(menuRect.left());
			m_menuItemsRect.setTop(menuRect.bottom());
			// The row size is read at the moment of opening, so later changes to it show only
			// after the menu is reopened.
			m_menuItemsRect.setWidth(m_itemSize.width());
			m_menuItemsRect.setHeight(m_menuItems.size()
					* m_itemSize.height());

			document().view().repaintRect(m_menuItemsRect);
		}
	}

	public void closeMenu() {
		if (m_popupedMenu) {
			m_popupedMenu = false;
			m_selectedIndex = -1;
			htmlDocument().setPopupNode(null);

			document().view().repaintRect(m_menuItemsRect);
		}
	}
}
