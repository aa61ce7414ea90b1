/*
 * Carries a canvas and a rectangle to paint methods; the textarea uses only the canvas.
 */
package com.valdedex.webcore.html;

import android.graphics.Canvas;

import com.valdedex.webcore.platform.IntRect;

public class PaintInfo {
	
	public PaintInfo( Canvas gc, IntRect rect ) {	
		this.gc = gc;
		this.rect = rect;
	}
	
	public Canvas gc;
	public IntRect rect;
}
