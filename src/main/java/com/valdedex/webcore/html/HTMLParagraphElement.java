/*
 * Paragraph laid out as a block div with left alignment.
 */
package com.valdedex.webcore.html;

import com.valdedex.webcore.css.THcAlign;
import com.valdedex.webcore.dom.Document;

public class HTMLParagraphElement extends HTMLDivElement {

	private THcAlign	m_align;

	public HTMLParagraphElement(String tagName, Document document) {
		super(tagName, document);
		m_typeId = HTMLElementTypeId.EElementTypeP;

		m_align = new THcAlign();
		m_align.ELeft = true;

		setBlock(true);

	}
	
	@Override
	public void layout() {
		MeasureStatus status = htmlDocument().measureStatus();
		status.SetCurrent(this);

		// A line break comes before and after. The pushed left alignment is in force for the div
		// layout, and the pop must match the push so it does not apply to the content that
		// follows.
		status.NewLine(true);
		status.PushLineAlign(m_align);

		super.layout();

		status.SetCurrent(this);
		status.PopLineAlign();
		status.NewLine(true);
	}

}
