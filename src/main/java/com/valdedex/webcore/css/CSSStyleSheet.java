/*
 * Declares a public class with no members or constructors.
 */
package com.valdedex.webcore.css;

public class CSSStyleSheet 
{
}
