/*
 * Callback that MyTimer calls each time its timer fires, on the Handler's thread.
 */
package com.valdedex.webcore.platform;

public interface OntimerListener {
	public void ontimer();
}
