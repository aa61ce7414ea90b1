/*
 * Stores the Activity passed to its constructor in a private field.
 */
package com.alleto;

import android.app.Activity;

public class AnimationMode {
	private Activity mActivity;

	public AnimationMode(Activity activity) {
		mActivity = activity;

	}
}
