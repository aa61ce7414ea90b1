/*
 * Declares a public class that has no fields or methods.
 */
package com.valdedex.webcore.css;

public class CSSStyleSelector
{
}
