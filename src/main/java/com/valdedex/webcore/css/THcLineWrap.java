/*
 * Three integer constants, 0 through 2, for line-wrap modes.
 */
package com.valdedex.webcore.css;

public class THcLineWrap {
	public final static int ELWAuto = 0;
	public final static int ELWClip = 1;
	public final static int ELWScroll = 2;			
}
