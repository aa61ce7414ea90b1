/*
 * Resolved style that allocates its CHcStyle up front, so Update can clear it.
 */
package com.valdedex.webcore.css;

public class RHcStyle extends RHcAbstractStyle {
	public RHcStyle() {
		m_style = new CHcStyle();
	}
}
