/*
 * Declares a class with no fields or methods.
 */
package com.valdedex.webcore.html;

public class RenderTreeAsText {
}
