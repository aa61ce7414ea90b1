/*
 * Base HTML element node: it sets the cleared state flags, style objects, margins and empty
 * strings that every HTML element starts with, stores the id and name properties, and passes the
 * parent's text style to its own during style recalculation. Properties are set by
 * case-insensitive name through setProperty, which returns false for names it does not know, so an
 * override such as the folder's can call it first and handle its own names afterwards. Layout
 * rectangles default to null and block status to false at this level, and typed navigation helpers
 * cast DOM neighbours to HTMLRenderElement.
 */
package com.valdedex.webcore.html;

import com.valdedex.webcore.css.RHcLightStyle;
import com.valdedex.webcore.css.RHcStyle;
import com.valdedex.webcore.css.THcLineWrap;
import com.valdedex.webcore.css.TMargins;
import com.valdedex.webcore.dom.Document;
import com.valdedex.webcore.dom.Element;
import com.valdedex.webcore.dom.Node;
import com.valdedex.webcore.platform.IntRect;

public class HTMLElement extends Element {
	
	/**
	 * Always yields a plain HTMLElement whatever the tag; the tag-specific classes are built by
	 * HTMLElementFactory instead.
	 */
	public static Element create(String tagName, Document doc)
	{
		return createHTMLElement(tagName, doc);
	}
	
	protected HTMLElement(String tagName, Document document)
	{
		super(tagName, document, Node.ConstructionType.CreateElement);
		// Every state flag starts cleared; prepare later sets the runtime flag.
		EElementStateRuntime = false;
		EElementStateInFocus = false;
		EElementStateFocusChanged = false;
		EElementStateHidden = false;
		EElementStateFaded = false;
		EElementStateInLink = false;
		EElementStateError = false;
		EElementStateStatic = false;
		EElementStateFixedX = false;
		EElementStateFixedY = false;
		EElementStateDown = false;
		// The style records the tag name before any class or inline style is added by a subclass
		// constructor or by setProperty.
		m_style = new RHcStyle();
		m_style.SetTag(tagName);
		m_lineWrapMode = THcLineWrap.ELWAuto;
		m_focusStyle = new RHcLightStyle();
		m_downStyle = new RHcLightStyle();
		// The click handler, id and name start as empty strings rather than null; m_onChange is
		// not set here and stays null.
		m_onClick = new String();
		m_margins = new TMargins();
		m_paddings = new TMargins();
		m_id = new String();
		m_name = new String();
		
	}
	
	public static HTMLElement createHTMLElement(String tagName, Document doc)
	{
		return new HTMLElement(tagName, doc);
	}
	
	public boolean hasEElementStateFixedX() { return EElementStateFixedX; }
	public boolean hasEElementStateFixedY() { return EElementStateFixedY; }
	public boolean hasEElementStateInFocus() { return EElementStateInFocus; }
	public boolean hasElementStateStatic() { return EElementStateStatic; }
	public boolean hasEElementStateDown() { return EElementStateDown; }
	public boolean hasEElementStateFaded() { return EElementStateFaded; }
	public boolean hasEElementStateError() { return EElementStateError; }
	public boolean hasEElementStateStatic() { return EElementStateStatic; }
	public boolean hasEElementStateRuntime() { return EElementStateRuntime; }
	public String id() { return m_id; }
	public String name() { return m_name; }
	public HTMLElementTypeId typeId() { return m_typeId; }
	
	/**
	 * These casts require each element child, sibling or parent to be an HTMLRenderElement,
	 * otherwise ClassCastException is thrown; a missing neighbour simply gives null.
	 */
	public HTMLRenderElement firstHTMLElementChild() { return (HTMLRenderElement) firstElementChild(); }
	public HTMLRenderElement lastHTMLElementChild() { return (HTMLRenderElement) lastElementChild(); }
	public HTMLRenderElement previousHTMLElementSibling() { return (HTMLRenderElement) previousElementSibling(); }
	public HTMLRenderElement nextHTMLElementSibling() { return (HTMLRenderElement) nextElementSibling(); }
	public HTMLRenderElement parentRenderElement() { return (HTMLRenderElement) parentElement(); }
	
	@Override
	public String getProperty(String name, String buffer)
	{
		// Knows no readable properties itself, so it returns the caller's buffer unchanged as the
		// default value.
		return buffer;
	}
	
	@Override
	public boolean setProperty(String name, String value)
	{
		
		// Matching ignores case, so "ID" and "id" both set the id; any other name returns false so
		// an overriding subclass can try its own names.
		if (name.equalsIgnoreCase("id") )
		{
			m_id = value;
		}
		else if (name.equalsIgnoreCase("name"))
		{
			m_name = value;
		}
		else
      return false;
		return true;
	}
	
	public void prepare()
	{
		EElementStateRuntime = true;
	}
  
  @Override
  public HTMLElement clone()
  {
    return null;
  }
	/**
	 * Copies only id and name onto the target; every other field of the target is left as it was.
	 */
	public void baseClone(HTMLElement aTarget)
	{
		aTarget.m_id = m_id;
		aTarget.m_name = m_name;
	}
	
	@Override
	public void recalcStyle()
  {
    // The parent's text style is passed to inherit on every recalculation, before the display
    // check; the cast requires the parent element to be an HTMLElement.
    if ( parentElement()!= null )
    {
      HTMLElement e = (HTMLElement) parentElement();
      m_style.Style().m_textstyle.inherit(e.m_style.Style().m_textstyle);
    }
    // display:none hides the element; any other display unhides it only when it is hidden, so
    // setHidden is not called on an element already visible.
    if ( m_style.Style().hasEDisplayNone() )
      setHidden(true);
		else
    {
      if ( hidden() )
        setHidden(false);
    }
		// The base recalculation runs last, once the hidden state matches the current style.
		super.recalcStyle();
  }

	@Override
	public boolean isHTMLElement() { return true; }
	public HTMLDocument htmlDocument() { return (HTMLDocument) super.document(); }
	
	public HTMLFormElement form() { return null; }
	
	public HTMLFormElement findFormAncestor()
	{
		Node ancestor;
		// Walks up from the parent node and stops at the first ancestor tagged form; if none
		// matches, the loop ends with ancestor null and null is returned.
		for (ancestor = parentNode(); ancestor  != null; ancestor = ancestor.parentNode()) 
		{
			if (ancestor.hasTagName("form")) 
			{
				break;
			}
		}
		return (HTMLFormElement) ancestor;
	}
	
	/**
	 * Public state flags, all cleared by the constructor; the hasE accessors above read several of
	 * them.
	 */
	public boolean EElementStateRuntime;
	public boolean EElementStateInFocus;
	public boolean EElementStateFocusChanged;
	public boolean EElementStateHidden;
	public boolean EElementStateFaded;
	public boolean EElementStateInLink;
	public boolean EElementStateError;
	public boolean EElementStateStatic;	// special value
	public boolean EElementStateFixedX;	// fixed position x
	public boolean EElementStateFixedY;	// fixed position y
	public boolean EElementStateDown;
	public HTMLElementTypeId m_typeId;
	public int m_lineWrapMode;
	public RHcLightStyle m_focusStyle;
	public RHcLightStyle m_downStyle;
	public String m_onClick;
	public String m_onChange;
	public TMargins m_margins;
	public TMargins m_paddings;

	/**
	 * These are null at this level; code that clones them, as the folder's layout and paint do,
	 * depends on a subclass returning a real rectangle.
	 */
	public IntRect contentRect() { return null;}
	public IntRect frameRect() { return null;}
	public IntRect displayRect() { return null;}
	
	protected String m_id;	// available for all elements
	protected String m_name;
	public boolean isBlock() { return false; }
}
