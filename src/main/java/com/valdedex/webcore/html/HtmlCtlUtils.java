/*
 * Static helpers that measure text with an anti-aliased Paint set to a Font's size and typeface.
 */
package com.valdedex.webcore.html;

import android.graphics.Color;
import android.graphics.Paint;

import com.valdedex.webcore.platform.Font;
import com.valdedex.webcore.platform.IntSize;

public class HtmlCtlUtils {

	public static IntSize TextInPixels(Font font, String aText) {
		int textWidth;
		int textHeight;

		Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setTextSize(font.getSize());
		mTextPaint.setTypeface(font.getTypeface());

		textWidth = (int) mTextPaint.measureText(aText);
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		// Height is descent minus ascent rounded up; ascent is negative in Android metrics, so
		// this spans the whole glyph box, while the width is truncated to whole pixels.
		textHeight = (int) Math.ceil(fm.descent - fm.ascent);

		return new IntSize(textWidth, textHeight);
	}

	public static int TextWidthInPixels(Font font, String text) {
		IntSize textSize = TextInPixels(font, text);
		return textSize.width();
	}

	/**
	 * Returns the Font's own height, not the metrics-based height of TextInPixels.
	 */
	public static int HeightInPixels(Font font) {
		return font.getHeight();
	}

	public enum TScreenOrientation {
		EOrientationCurrent, EOrientationPortrait, EOrientationLandscape,
	};

	public static IntSize ScreenSize(TScreenOrientation aOrientation) {
		return null;
	}

	public static void ConvertRgbToHtmlColor(Color aRgb, String aBuf) {

	}

}
