/*
 * Mutable integer x/y point that can be built from zero, from explicit coordinates, from an
 * IntSize's width and height, or from an android Point, and that move shifts in place by a delta.
 */
package com.valdedex.webcore.platform;

import android.graphics.Point;

public class IntPoint implements Cloneable{
	private int m_x, m_y;
	public IntPoint() {
		m_x = 0;
		m_y = 0;
	}
	public IntPoint(int x, int y) {
		m_x = x;
		m_y = y;
	}
	public IntPoint(IntSize size) {
		m_x = size.width();
		m_y = size.height();
	}
	public int x() {
		return m_x;
	}
	public int y() {
		return m_y;
	}
	public void setX(int x) {
		m_x = x;
	}
	public void setY(int y) {
		m_y = y;
	}
	public void move(IntSize s) {
		move(s.width(), s.height());
	}
	public void move(int dx, int dy) {
		m_x += dx;
		m_y += dy;
	}
	public IntPoint(Point p) {
		m_x = p.x;
		m_y = p.y;
	}
	
	/**
	 * The class implements Cloneable, so super.clone copies both int fields and nothing deeper is
	 * needed.
	 */
	public Object clone() {
		IntPoint o = null;
		try {
			o = (IntPoint) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return o;
	}
	
	
}
