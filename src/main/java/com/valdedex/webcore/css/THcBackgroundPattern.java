/*
 * Declares an empty public class with no fields or methods.
 */
package com.valdedex.webcore.css;

public class THcBackgroundPattern {
}
