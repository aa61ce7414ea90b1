/*
 * Holds one static Vibrator that the other static calls forward to; setVibrator must run before
 * vibrate or cancel, since the field starts null.
 */
package com.alleto;

import android.os.Vibrator;

public class VibratorManager {
	private static Vibrator mVibrator;
	
	public static void vibrate(int milliSeconds)
	{
		mVibrator.vibrate(milliSeconds);
	}
	
	public static void cancel()
	{
		mVibrator.cancel();
	}
	
	public static Vibrator getVibrator()
	{
		return mVibrator;
	}
	
	public static void setVibrator(Vibrator vibrator)
	{
		mVibrator = vibrator;
	}

}
