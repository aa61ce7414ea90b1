/*
 * Declares an empty loader client type with no state or behaviour.
 */
package com.valdedex.webcore.loader;

public class WebLoaderClient {
}
