/*
 * Declares an empty class with no fields or methods.
 */
package com.valdedex.webcore.dom;

public class Text {
}
