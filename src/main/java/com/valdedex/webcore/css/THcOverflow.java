/*
 * Overflow modes as plain int constants, from hidden to scroll.
 */
package com.valdedex.webcore.css;

public class THcOverflow {
    public static final int EOverflowHidden = 0;
    public static final int EOverflowVisible = 1;
    public static final int EOverflowAuto = 2;
    public static final int EOverflowScroll = 3;
}
