/*
 * Declares a public class that holds no fields or methods.
 */
package com.valdedex.webcore.css;

public class CSize {
}
