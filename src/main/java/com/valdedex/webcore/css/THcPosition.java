/*
 * Int constants that tell relative positioning from absolute.
 */
package com.valdedex.webcore.css;

public class THcPosition {
    public static final int EPosRelative = 0;
    public static final int EPosAbsolute = 1;
}
