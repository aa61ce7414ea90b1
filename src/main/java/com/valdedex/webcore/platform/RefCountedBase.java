/*
 * Reference counter that starts at 1. ref increments it; derefBase decrements only while the count
 * is above 1, and returns true, leaving the count at 1, when it is already 1.
 */
package com.valdedex.webcore.platform;

public class RefCountedBase {
	private int m_refCount;

	public void ref() {
		m_refCount++;
	}

	public boolean hasOneRef() {
		return m_refCount == 1;
	}

	public int refCount() {
		return m_refCount;
	}

	protected RefCountedBase() {
		m_refCount = 1;
	}

	protected boolean derefBase() {
	        if (m_refCount == 1)
	            return true;
	        else {
	            m_refCount-=1;
	            return false;
	        }
	    }
	protected int addressOfCount() {
		return m_refCount;
	}
}
