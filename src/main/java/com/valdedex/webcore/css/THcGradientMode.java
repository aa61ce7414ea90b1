/*
 * Two integer mode constants, 0 and 1; THcGradient defaults to EGMVer.
 */
package com.valdedex.webcore.css;

public class THcGradientMode {
	public final static int EGMHor = 0;
	public final static int EGMVer = 1;	// vertical
}
