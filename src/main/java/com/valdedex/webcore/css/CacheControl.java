/*
 * Declares four enum constants, with ordinals 0 to 3 in listed order.
 */
package com.valdedex.webcore.css;

public enum CacheControl
{
    CC_Cache,
    CC_Verify,
    CC_Refresh,
    CC_Reload
};
