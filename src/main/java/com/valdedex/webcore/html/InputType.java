/*
 * Declares an enum with no constants, so null is its only value.
 */
package com.valdedex.webcore.html;

public enum InputType {
}
