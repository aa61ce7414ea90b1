/*
 * Numbers the cache policies from zero, in order: cache, verify, refresh, reload.
 */
package com.valdedex.webcore.loader;

public class CacheControl {
	public static final int CC_Cache = 0;
	public static final int CC_Verify = CC_Cache+1;
	public static final int CC_Refresh = CC_Verify+1;
	public static final int CC_Reload = CC_Refresh+1;
}
