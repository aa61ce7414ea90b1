/*
 * Declares an empty public class with no state or behavior.
 */
package com.valdedex.webcore.css;

public class CSSValue 
{
}
