/*
 * Lays out a map over its image. When m_imageElement is set, it copies the image's location and
 * size into both the frame and the content rect; otherwise it uses a 250 by 200 box at the measure
 * status's current position. The superclass layout then runs.
 */
package com.valdedex.webcore.html;

import com.valdedex.webcore.dom.Document;
import com.valdedex.webcore.platform.IntPoint;

public class HTMLMapElement extends HTMLRenderElement {

	/**
	 * Public and null until other code links the map to an image.
	 */
	public HTMLImageElement m_imageElement;

	public HTMLMapElement(String tagName, Document document) {
		super(tagName, document);
		m_typeId = HTMLElementTypeId.EElementTypeMap;
		m_imageElement = null;
	}

	@Override
	public void layout() {
		MeasureStatus status = htmlDocument().measureStatus();
		status.SetCurrent(this);

		if (m_imageElement != null) {
			// Separate clones go to the frame and to the content rect, so neither shares a point
			// object with the image or with the other.
			IntPoint imagepoint = (IntPoint)m_imageElement.location().clone();
			setLocation(imagepoint);
			setWidth(m_imageElement.width());
			setHeight(m_imageElement.height());

			IntPoint imagepoint1 = (IntPoint)m_imageElement.location().clone();
			contentRect().setLocation(imagepoint1);
			contentRect().setWidth(m_imageElement.width());
			contentRect().setHeight(m_imageElement.height());
		} else {
			// Without an image, use a fixed default size at the current position
			IntPoint point = (IntPoint)status.m_position.clone();
			setLocation(point);
			setWidth(250);
			setHeight(200);
			IntPoint point1 = (IntPoint)status.m_position.clone();
			contentRect().setLocation(point1);
			contentRect().setWidth(250);
			contentRect().setHeight(200);
		}
		super.layout();
		// This element is made current again after the superclass layout.
		status.SetCurrent(this);
	}
	
	@Override
	public boolean setProperty(String name, String value) {
		return super.setProperty(name, value);
	}

	@Override
	public String getProperty(String name, String buffer) {
		return super.getProperty(name, buffer);
	}

}
