/*
 * Names two kinds of refresh: a system resource change or a local resource change.
 */
package com.valdedex.webcore.loader;

public enum TRefreshType {
	ESystemResourceChanged, 
	ELocalResourceChanged
}
