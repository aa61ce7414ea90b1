/*
 * Declares a public class with no fields, methods or constructors.
 */
package com.valdedex.webcore.css;

public class CSSParser {
};
