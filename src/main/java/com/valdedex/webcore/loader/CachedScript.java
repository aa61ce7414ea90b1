/*
 * Empty class with no fields or methods, outside the CachedResource hierarchy.
 */
package com.valdedex.webcore.loader;

public class CachedScript {
}
