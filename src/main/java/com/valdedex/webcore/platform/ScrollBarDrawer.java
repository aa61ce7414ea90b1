/*
 * Paints a scrollbar's thumb as a translucent rounded rectangle widened 2 px to the left. The bar
 * width of 5 and arrow height of 0 set here are what ScrollBar lays out with.
 */
package com.valdedex.webcore.platform;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class ScrollBarDrawer {
	public int m_width;
	public int m_arrowHeight;

	public ScrollBarDrawer() {
		m_width = 5;
		m_arrowHeight = 0;
	}

	public void draw(Canvas canvas, ScrollBar aScrollbar) {
		Rect rc = new Rect(aScrollbar.m_thumbRect.left() - 2,aScrollbar.m_thumbRect.top(),aScrollbar.m_thumbRect.right() ,aScrollbar.m_thumbRect.bottom() );
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setAlpha(100);
		RectF ref = new RectF(rc);
		canvas.drawRoundRect(ref, 4, 4, paint);
	}
}
