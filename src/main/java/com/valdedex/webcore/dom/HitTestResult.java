/*
 * Holds the point being tested and the node found there; the target stays null until
 * setTargetNode() records a hit.
 */
package com.valdedex.webcore.dom;

import com.valdedex.webcore.platform.IntPoint;

public class HitTestResult {
	private Node m_targetNode;
	private IntPoint m_point;

	public HitTestResult(IntPoint point) {
		m_point = point;
		m_targetNode = null;
	}

	public Node targetNode() {
		return m_targetNode;
	}

	public IntPoint point() {
		return m_point;
	}

	public void setTargetNode(Node n) {
		m_targetNode = n;
	}

	public void setPoint(IntPoint p) {
		m_point = p;
	}

};
