/*
 * Integer rectangle held as a top-left IntPoint plus an IntSize, with right and bottom computed as
 * left+width and top+height, so those edges are exclusive. Some constructors, setLocation, setSize
 * and the location, size and topLeft getters pass the point and size objects themselves, so
 * in-place edits through move, intersect, unite, Shrink or inflate also reach any holder of those
 * objects; clone deep-copies both parts. A rect with width or height of zero or less counts as
 * empty in the geometry tests.
 */
package com.valdedex.webcore.platform;

import android.graphics.Rect;

public class IntRect implements Cloneable {
	private IntPoint m_location;
	private IntSize m_size;

	public IntRect() {
		m_location = new IntPoint();
		m_size = new IntSize();
	}

	public IntRect(IntPoint location, IntSize size) {
		m_location = location;
		m_size = size;
	}

	/**
	 * Size is bottomright minus topleft, so bottomright is the exclusive corner: (2,3) to (10,7)
	 * gives 8x4. The topleft object is stored, not copied.
	 */
	public IntRect(IntPoint topleft, IntPoint bottomright) {
		m_location = topleft;
		m_size = new IntSize(bottomright.x() - topleft.x(), bottomright.y()
				- topleft.y());
	}

	public IntRect(int x, int y, int width, int height) {
		m_location = new IntPoint(x, y);
		m_size = new IntSize(width, height);
	}

	public IntRect(Rect r) {
		m_location = new IntPoint(r.left, r.top);
		m_size = new IntSize(r.right - r.left, r.bottom - r.top);
	}

	public IntPoint location() {
		return m_location;
	}

	public IntSize size() {
		return m_size;
	}

	public void setLocation(IntPoint location) {
		m_location = location;
	}

	public void setSize(IntSize size) {
		m_size = size;
	}

	public int left() {
		return m_location.x();
	}

	public int top() {
		return m_location.y();
	}

	public int width() {
		return m_size.width();
	}

	public int height() {
		return m_size.height();
	}

	public void setLeft(int x) {
		m_location.setX(x);
	}

	public void setTop(int y) {
		m_location.setY(y);
	}

	public void setWidth(int width) {
		m_size.setWidth(width);
	}

	public void setHeight(int height) {
		m_size.setHeight(height);
	}

	public IntPoint topLeft() {
		return m_location;
	}

	/**
	 * The corner points subtract 1 from right or bottom to land on the last pixel inside the rect.
	 */
	public IntPoint topRight() {
		return new IntPoint(right() - 1, top());
	}

	public IntPoint bottomLeft() {
		return new IntPoint(left(), bottom() - 1);
	}

	public IntPoint bottomRight() {
		return new IntPoint(right() - 1, bottom() - 1);
	}

	public boolean isEmpty() {
		return m_size.isEmpty();
	}

	public int right() {
		return left() + width();
	}

	public int bottom() {
		return top() + height();
	}

	public IntPoint center() {
		return new IntPoint(left() + width() / 2, top() + height() / 2);
	}

	public void move(IntPoint p) {
		m_location.move(p.x(), p.y());
	}

	public void move(int dx, int dy) {
		m_location.move(dx, dy);
	}

	/**
	 * Half-open overlap test: ranges that only touch, like 0..10 and 10..20, do not intersect, and
	 * an empty rect intersects nothing.
	 */
	public boolean intersects(IntRect other) {
		return !isEmpty() && !other.isEmpty() && left() < other.right()
				&& other.left() < right() && top() < other.bottom()
				&& other.top() < bottom();
	}

	public boolean contains(int px, int py) {
		return px >= left() && px < right() && py >= top() && py < bottom();
	}

	public boolean contains(IntPoint point) {
		return contains(point.x(), point.y());
	}

	public boolean contains(IntRect other) {
		return left() <= other.left() && right() >= other.right()
				&& top() <= other.top() && bottom() >= other.bottom();
	}

	/**
	 * Clips to the overlap in place; with none, as with 0..10 against 15..20 giving l=15 and r=10,
	 * the rect collapses to 0,0 with size 0x0.
	 */
	public void intersect(IntRect other) {
		int l = max(left(), other.left());
		int t = max(top(), other.top());
		int r = min(right(), other.right());
		int b = min(bottom(), other.bottom());
		if (l >= r || t >= b) {
			l = 0;
			t = 0;
			r = 0;
			b = 0;
		}
		m_location.setX(l);
		m_location.setY(t);
		m_size.setWidth(r - l);
		m_size.setHeight(b - t);
	}

	public void unite(IntRect other) {
		if (other.isEmpty())
			return;
		if (isEmpty()) {
			// can't just unite empty rects
			m_location = (IntPoint) other.m_location.clone();
			m_size = (IntSize) other.m_size.clone();
		} else {
			int l = min(left(), other.left());
			int t = min(top(), other.top());
			int r = max(right(), other.right());
			int b = max(bottom(), other.bottom());

			m_location.setX(l);
			m_location.setY(t);
			m_size.setWidth(r - l);
			m_size.setHeight(b - t);
		}
	}

	private int min(int a, int b) {
		return a < b ? a : b;
	}

	private int max(int a, int b) {
		return a > b ? a : b;
	}

	/**
	 * Moves each edge inward, so width loses 2*dx: a 10x10 rect at the origin with dx=2 becomes
	 * (2,2) sized 6x6. Shrinking past the center collapses to 0,0 sized 0x0, and negative values
	 * grow the rect.
	 */
	public void Shrink(int dx, int dy) {
		int l = left() + dx;
		int t = top() + dy;
		int r = right() - dx;
		int b = bottom() - dy;

		if (l >= r || t >= b) {
			l = 0;
			t = 0;
			r = 0;
			b = 0;
		}
		m_location.setX(l);
		m_location.setY(t);
		m_size.setWidth(r - l);
		m_size.setHeight(b - t);
	}

	/**
	 * Left moves out by dx and width grows by 2*dx; nothing is clamped, so a negative dx can make
	 * the width negative and the rect empty.
	 */
	public void inflateX(int dx) {
		m_location.setX(m_location.x() - dx);
		m_size.setWidth(m_size.width() + dx + dx);
	}

	public void inflateY(int dy) {
		m_location.setY(m_location.y() - dy);
		m_size.setHeight(m_size.height() + dy + dy);
	}

	public void inflate(int d) {
		inflateX(d);
		inflateY(d);
	}

	public Object clone() {
		IntRect o = null;
		try {
			o = (IntRect) super.clone();
			o.m_location = (IntPoint) m_location.clone();
			o.m_size = (IntSize) m_size.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return o;
	}
}
