/*
 * Three independent alignment flags, each false until a caller sets one.
 */
package com.valdedex.webcore.css;

public class THcAlign {
	public THcAlign() {
		ELeft = false;
        ERight = false;
        ECenter = false;
	}
	
	public boolean ELeft;
	public boolean ERight;
	public boolean ECenter;
}
