/*
 * Element adds a tag name to the container node, plus navigation over element children and
 * siblings and a string property interface. The numeric getters and setters format the int as
 * decimal text and go through the string versions. The base getProperty() echoes the default and
 * setProperty() returns false, so real values come from subclasses that override them. Style
 * access is the same property call with a "style." prefix.
 */
package com.valdedex.webcore.dom;

/////////////////////////////////////////////////////////////////////
public class Element extends ContainerNode
{
    /**
     * The tag name of this Element.
     */
    private String m_tagName;

	protected Element(String tagName, Document document, ConstructionType type)
	{
		super(document, type);
		m_tagName = tagName;
	}
    public static Element create( String tagName, Document document)   
	{ 
		return new Element(tagName, document, ConstructionType.CreateElement );
	};
	
	public String nodeName() { return m_tagName; }
	public String tagName() { return nodeName(); }
	
	/**
	 * Compares with ==, so it matches only the same String instance, such as an identical literal.
	 */
	public boolean hasTagName(String tagName)   { return m_tagName == tagName; }

	/**
	 * This method and the three walks below skip non-element nodes and return null when none is
	 * found.
	 */
	public Element firstElementChild()
    {
        Node n = firstChild();
        while (n != null && !n.isElementNode()) n = n.nextSibling();
        return (Element)n;
    }

    public Element lastElementChild()
    {
        Node n = lastChild();
        while (n != null && !n.isElementNode()) n = n.previousSibling();
        return (Element) n;
    }

    public Element previousElementSibling()
    {
        Node n = previousSibling();
        while (n != null && !n.isElementNode()) n = n.previousSibling();
        return (Element) n;
    }

    public Element nextElementSibling()
    {
        Node n = nextSibling();
        while (n != null && !n.isElementNode()) n = n.nextSibling();
        return (Element) n;
    }

    public boolean isElementNode() { return true; }
    public void recalcStyle()
    { 
		Node n = firstChild();
		while (n != null)
		{
			// Text nodes are recalculated every time, flagged or not; other children only when
			// they or their descendants are flagged.
			if (n.isTextNode()||n.childNeedsStyleRecalc() || n.needsStyleRecalc()) //一定重载textNode的recalcStyle()
			  	n.recalcStyle();
			n= n.nextSibling();
		}
		setNeedsStyleRecalc(false);	        
		setChildNeedsStyleRecalc(false);
	
		
    }


	public String getProperty( String aName, String aBuffer )
	{
		return aBuffer;
	}
	
	/**
	 * Parses the string property, or aResult when the element does not know the name; a
	 * non-numeric value throws NumberFormatException.
	 */
	public int getProperty( String aName, int aResult )
	{
		// Example: getProperty("width", 12) passes "12"; the base string version returns it
		// unchanged, giving 12.
		String tmpStr = String.format( "%d", aResult );
		return ( Integer.valueOf( getProperty( aName, tmpStr ) ) );
	}  
	
	public String GetStyle( String aStyle, String aBuffer )
	{
		// GetStyle("color", b) looks up the property "style.color".
		String tmpStr = "style.";
		tmpStr += aStyle;
		return getProperty( tmpStr, aBuffer );
	}  
	
	public int GetStyle( String aStyle, int aBuffer )
	{
		String tmpStr = String.format( "%d", aBuffer );
		return ( Integer.valueOf( GetStyle( aStyle, tmpStr ) ) );
	}
	
	public boolean setProperty( String aName, String aValue )
	{
		return false;
	}
	
	public boolean setProperty( String aName, int aValue )
	{
		String tmpStr = String.format( "%d", aValue );
		return setProperty( aName, tmpStr );
	}

	public boolean SetStyle( String aStyle, String aValue )
	{
		String tmpStr = "style.";
		tmpStr += aStyle;
		// The element is flagged for recalc even when setProperty() returns false.
		setNeedsStyleRecalc( true );
		return setProperty( tmpStr, aValue );
	}
	
	public boolean SetStyle( String aStyle, int aValue )
	{
		String tmpStr = String.format( "%d", aValue );
		setNeedsStyleRecalc( true );
		return SetStyle( aStyle, tmpStr );
	}
	private Node.NodeType nodeType() { return Node.NodeType.ELEMENT_NODE; }
	
	public Element parentElement()
	   {
	       Node parent = parentNode();
	       // Returns null when there is no parent or the parent is not an element.
	       return (parent != null && parent.isElementNode()) ? (Element) parent : null;
	   }
}
