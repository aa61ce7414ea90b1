/*
 * Lists the ways a page load can start: standard, back, forward or reload.
 */
package com.valdedex.webcore.loader;

public enum WebLoadType {
	WebLoadTypeStandard,	
	WebLoadTypeBack,
	WebLoadTypeForward,
	WebLoadTypeReload
}
