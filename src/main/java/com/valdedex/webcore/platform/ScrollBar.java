/*
 * Vertical scrollbar state for an HTMLRenderElement: m_pos is kept within 0..m_max, where m_max is
 * how far the content height exceeds the display height. adjustScrollPos recomputes that range;
 * setPos, addPos and the step methods move the position. refresh then rebuilds the track, thumb
 * and arrow rectangles at the owner's right edge, and draw hands them to the shared
 * ScrollBarDrawer. m_max only becomes positive in adjustScrollPos, which also sets the
 * m_contentHeight that refresh divides by.
 */
package com.valdedex.webcore.platform;

import android.graphics.Canvas;

import com.valdedex.webcore.html.HTMLHelper;
import com.valdedex.webcore.html.HTMLRenderElement;

public class ScrollBar {
	// Color
	public int m_alpha;
	public int m_color;
	public static final int KScrollStep = 35;
	private ScrollBarDrawer m_drawer;
	public int m_step;
	public boolean ELoop;
	public boolean EDisplayNone;
	public boolean EAlwaysVisible;
	public boolean EScrollOnSlide;
	public boolean EDimmed;
	public boolean EHidden;
	public boolean EShaftPressed;
	public boolean EThumbPressed;
	public boolean EUpArrowPressed;
	public boolean EDownArrowPressed;
	private int m_realPos;
	private int m_pos;
	private int m_max;
	private int m_contentHeight;
	protected IntRect m_thumbRect;
	private IntRect m_upArrowRect;
	private IntRect m_downArrowRect;
	private IntRect m_rect;
	private int m_dragStartPos;
	private HTMLRenderElement m_ownerElement;

	public ScrollBar(HTMLRenderElement owner) {
		ELoop = false;
		EDisplayNone = false;
		EAlwaysVisible = false;
		EScrollOnSlide = false;
		EDimmed = false;
		EHidden = false;
		EShaftPressed = false;
		EThumbPressed = false;
		EUpArrowPressed = false;
		EDownArrowPressed = false;
		m_ownerElement = owner;
		m_max = 0;
		m_pos = 0;
		m_realPos = 0;
		m_contentHeight = 0;
		m_alpha = 0;
		m_color = 0;
		m_step = KScrollStep;
		m_drawer = HTMLHelper.htmlHelper().scrollBarDrawer();
		m_rect = new IntRect();
	}

	public boolean setProperty(String name, String value) {
		return true;
	}

	/**
	 * Only scroll-pos is answered, formatted from m_realPos; any other name gets buffer back
	 * unchanged.
	 */
	public String getProperty(String name, String buffer) {
		if (name.equals("scroll-pos")) {
			return String.format("%d", m_realPos);
		}
		return buffer;
	}

	/**
	 * Hidden when there is nothing to scroll and the bar is not always visible, or when dimmed or
	 * display-none; the early return keeps the previous rectangles.
	 */
	public void refresh() {
		if ((m_max == 0 && !hasEAlwaysVisible()) || hasEDimmed()
				|| hasEDisplayNone()) {
			EHidden = true;
			return;
		}

		EHidden = false;

		// The track is m_drawer.m_width wide and sits 2 px in from the outer edge of the owner's
		// right padding. It spans the owner's height minus the top and bottom padding.
		m_rect.setLeft(m_ownerElement.x() + m_ownerElement.width()
				+ m_ownerElement.m_paddings.m_right - m_drawer.m_width
				- 2);
		m_rect.setTop(m_ownerElement.y() + m_ownerElement.m_paddings.m_top);
		m_rect.setWidth(m_drawer.m_width);
		m_rect.setHeight(m_ownerElement.height()
				- m_ownerElement.m_paddings.m_top
				- m_ownerElement.m_paddings.m_bottom);

		int thumbSize = 0;
		int scrollPos = 0;

		if (m_max > 0) {
			// Thumb length is the arrow-free track scaled by visible over total height, at least
			// twice the bar width. With no padding or arrows: owner 200 high and content 800 give
			// a thumb of 50, and with m_max 600 and m_pos 300 the thumb sits (200-50)*300/600 = 75
			// px down.
			thumbSize = (m_rect.height() - 2 * m_drawer.m_arrowHeight)
					* m_ownerElement.height() / m_contentHeight;
			if (thumbSize < 2 * m_drawer.m_width)
				thumbSize = 2 * m_drawer.m_width;
			scrollPos = m_pos
					* (m_rect.height() - thumbSize - 2 * m_drawer.m_arrowHeight)
					/ m_max;
		} else {
			// Nothing to scroll, so the bar shows only because it is always visible; the thumb
			// fills the track less 4 px and the arrows.
			thumbSize = m_rect.height() - 4 - 2 * m_drawer.m_arrowHeight;
			scrollPos = 0;
		}

		IntPoint pt = new IntPoint(m_rect.left()
				, m_rect.top() + scrollPos
						+ m_drawer.m_arrowHeight);

		m_thumbRect = new IntRect(pt, new IntSize(m_rect.width(), thumbSize));
		// Arrow rects are rebuilt only when the drawer has arrows; otherwise they keep an earlier
		// value or stay null.
		if (m_drawer.m_arrowHeight > 0) {
			m_upArrowRect = new IntRect(m_rect.left(), m_rect.top(),
					m_rect.width(), m_drawer.m_arrowHeight);
			m_downArrowRect = new IntRect(m_rect.left(), m_rect.bottom()
					- m_drawer.m_arrowHeight, m_rect.width(), m_rect.height());
		}
	}

	public void draw(Canvas canvas) {
		if (!hasEHidden()) {
			m_drawer.draw(canvas, this);
		}
	}

	public void setDimmed(boolean aVal) {
		if (aVal) {
			EDimmed = true;
		} else {
			EDimmed = false;
		}
	}

	public void setAlwaysVisible(boolean aVal) {
		if (aVal) {
			EAlwaysVisible = true;
		} else {
			EAlwaysVisible = false;
		}
	}

	public void setDisplayNone(boolean aVal) {
		if (aVal) {
			EDisplayNone = true;
		} else {
			EDisplayNone = false;
		}
	}

	public void setLoop(boolean aVal) {
		if (aVal) {
			ELoop = true;
		} else {
			ELoop = false;
		}
	}

	/**
	 * m_max is the content overflow beyond the display area, floored at 0, and m_pos is clamped
	 * into it. m_realPos is synced only here, so getProperty reports the position from the last
	 * adjustment. A dimmed bar resets all three to 0.
	 */
	public void adjustScrollPos() {
		if (hasEDimmed()) {
			m_realPos = m_pos = m_max = 0;
			return;
		}
		int vPaddings = m_ownerElement.m_paddings.m_top + m_ownerElement.m_paddings.m_bottom;
		m_contentHeight = m_ownerElement.contentRect().height()
				+ vPaddings;
		m_max = m_ownerElement.contentRect().height()
				- m_ownerElement.displayRect().height();
		if (m_max < 0)
			m_max = 0;
		if (m_pos > m_max)
			m_pos = m_max;
		if (m_pos < 0)
			m_pos = 0;
		m_realPos = m_pos;
	}

	private boolean hasEDimmed() {
		return EDimmed;
	}

	private boolean hasEAlwaysVisible() {
		return EAlwaysVisible;
	}

	private boolean hasEDisplayNone() {
		return EDisplayNone;
	}

	private boolean hasEHidden() {
		return EHidden;
	}

	private boolean hasELoop() {
		return ELoop;
	}

	private boolean isScrollOnSlide() {
		return EScrollOnSlide;
	}

	/**
	 * A dimmed bar ignores the call and values outside 0..m_max are clamped; m_realPos is left
	 * unchanged.
	 */
	public void setPos(int aVal) {
		if (hasEDimmed())
			return;
		if (aVal < 0)
			m_pos = 0;
		else if (aVal > m_max) {
			m_pos = m_max;
		} else
			m_pos = aVal;
	}

	public int realPos() {
		return m_realPos;
	}

	public int maxPos() {
		return m_max;
	}

	public int pos() {
		return m_pos;
	}

	/**
	 * Steps back by m_step and snaps to 0 within half a step of the top: step 35 from 50 gives 15,
	 * which is at most 17, so 0. At the top it wraps to m_max only when aAllowLoop and ELoop are
	 * both set. Returns true when the position changed.
	 */
	public boolean removeStepPos(boolean aAllowLoop) {
		if (m_max > 0) {
			if (m_pos > 0) {
				m_pos -= m_step;
				if (m_pos <= (m_step >> 1))
					m_pos = 0;
				return true;
			} else {
				if (aAllowLoop && hasELoop()) {
					m_pos = m_max;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Mirror of removeStepPos: it snaps to m_max within half a step of the end and wraps to 0 when
	 * looping.
	 */
	public boolean addStepPos(boolean aAllowLoop) {
		if (m_max > 0) {
			if (m_pos < m_max) {
				m_pos += m_step;
				if (m_pos >= m_max - (m_step >> 1))
					m_pos = m_max;
				return true;
			} else {
				if (aAllowLoop && hasELoop()) {
					m_pos = 0;
					return true;
				}
			}
		}
		return false;
	}

	public void addPos(int aDelta) {
		if (m_max > 0) {
			m_pos += aDelta;
			if (m_pos > m_max)
				m_pos = m_max;
			else if (m_pos < 0)
				m_pos = 0;
		}
	}

	/**
	 * Unlike setBottomPos, this also applies while dimmed.
	 */
	public void setTopPos() {
		m_pos = 0;
	}

	public void setBottomPos() {
		if (hasEDimmed())
			return;
		m_pos = m_max;
	}

	public void setStep(int aVal) {
		m_step = aVal;
	}

	public int width() {
		return m_drawer.m_width;
	}

	public IntRect rect() {
		return m_rect;
	}

	public boolean isArrowOrShaftPressed() {
		return (EShaftPressed || EUpArrowPressed || EDownArrowPressed);
	}
}
