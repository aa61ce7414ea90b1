/*
 * ViewFlipper subclass with only the layout-inflation constructor, adding no behaviour of its own.
 */
package com.alleto.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * The flipper of the main page's news items.
 */
public class mviewFlipper extends ViewFlipper {

	public mviewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
