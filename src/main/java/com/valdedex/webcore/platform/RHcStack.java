/*
 * Declares a public class that has no fields and no methods.
 */
package com.valdedex.webcore.platform;

public class RHcStack {
}
