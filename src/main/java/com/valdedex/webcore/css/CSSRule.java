/*
 * Declares an empty public class with no members at all.
 */
package com.valdedex.webcore.css;

public class CSSRule 
{
}
