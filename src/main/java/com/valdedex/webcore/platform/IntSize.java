/*
 * Mutable width/height pair that IntRect and IntPoint build on; the fields are public and can also
 * be set directly.
 */
package com.valdedex.webcore.platform;

public class IntSize implements Cloneable {
	public int m_width;
	public int m_height;

	public IntSize() {
		m_width = 0;
		m_height = 0;
	}

	public IntSize(int width, int height) {
		m_width = width;
		m_height = height;
	}

	public int width() {
		return m_width;
	}

	public int height() {
		return m_height;
	}

	public void setWidth(int width) {
		m_width = width;
	}

	public void setHeight(int height) {
		m_height = height;
	}
	
	/**
	 * Empty means either side is zero or negative, while isZero needs both to be exactly zero, so
	 * 0x5 is empty but not zero.
	 */
	public boolean isEmpty() {
		return m_width <= 0 || m_height <= 0;
	}
	public boolean isZero() {
		return m_width == 0 && m_height == 0;
	}
	
	public void expand(int width, int height) {
		m_width += width;
		m_height += height;
	}

	/**
	 * The int cast truncates toward zero: a width of 5 scaled by 0.5 becomes 2.
	 */
	public void scale(float scale) {
		m_width = (int)(m_width * scale);
		m_height = (int)(m_height * scale);
	}
	
	public Object clone() {
		IntSize o = null;
		try {
			o = (IntSize) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return o;
	}
}
