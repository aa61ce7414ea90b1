/*
 * Base for form controls: it links each control to a form, either the one passed in or the nearest
 * form ancestor, registers the control with that form, and marks it a block. createEmbed and
 * destroyEmbed set and clear the shared edit focus and edit node.
 */
package com.valdedex.webcore.html;

import com.valdedex.webcore.dom.Document;

public class HTMLFormControlElement extends HTMLRenderElement	
{
	public HTMLFormControlElement(String tagName, Document doc, HTMLFormElement form)
	{
		
		super(tagName, doc);
		m_form = form;
		
		// A control with no form given and no form ancestor keeps a null form and is registered
		// with no form.
		if ((m_form == null))
		{
			m_form = findFormAncestor();
		}
		
		if (m_form  != null)
		{
			m_form.registerFormElement(this);
		}
		this.setBlock(true);
	}
	
	@Override
	public HTMLFormElement form(){ return m_form; }
	
	public void createEmbed() 
	{
	  HTMLHelper.htmlHelper().setEditFocus( true ); 
	  HTMLHelper.htmlHelper().setEditNode(this);
	}
	public void reset(){;}
	public void destroyEmbed()
	{
	  HTMLHelper.htmlHelper().setEditFocus( false ); 
	  HTMLHelper.htmlHelper().setEditNode(null);
	}
	
	private HTMLFormElement m_form;	//Pointer to the form that this element is in.
}
