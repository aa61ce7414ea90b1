/*
 * Models a DOM tree node as a doubly linked list of siblings with a parent pointer, and walks that
 * tree in document order. Children are reached only through firstChild and lastChild, which return
 * a node only when a subclass makes isContainerNode true and overrides the container child hooks,
 * so a plain Node is a leaf. Style dirtiness flows upward: setNeedsStyleRecalc marks the node and
 * flags every ancestor. Most other methods are hooks that do nothing or answer false or null here.
 */
package com.valdedex.webcore.dom;

import com.valdedex.webcore.css.RHcStyle;

public class Node {
	enum NodeType{
		ELEMENT_NODE,
		TEXT_NODE,
		DOCUMENT_NODE,
	};

	public Document m_document;
	public Node m_previous;
	public Node m_next;
	public Node m_parent;
	public RHcStyle m_style;
	
	int m_fill;
	
	boolean m_focused;
	boolean m_hidden;
	boolean m_attached;
	boolean m_styleChange;  // Indicates whether a node needs style recalculation
	/**
	 * Set to true on each ancestor by setNeedsStyleRecalc(true); in this class it is cleared only
	 * by a direct setChildNeedsStyleRecalc(false).
	 */
	boolean m_childNeedsStyleRecalc;

	protected Node(Document document , ConstructionType constructionType){
		m_document = document;
		m_previous = null;
		m_next = null;
		m_focused = false;
		m_hidden = false;
		m_attached = false;
		// Both style flags start true, so a new node is treated as needing a style pass; the
		// construction type is not stored.
		m_styleChange=true;
		m_childNeedsStyleRecalc = true;
	}

	/**
	 * Counts the siblings before this node along m_previous links: a first child gets 0, and a
	 * node with two earlier siblings gets 2.
	 */
	public int nodeIndex(){
		int index = 0;
        Node tempNode = previousSibling();
        while (tempNode != null) {
            ++index;
            tempNode = tempNode.previousSibling();
        }
       	
        return index;
	}
	public Node previousSibling(){
		return m_previous;
	}
	public void setDocument(Document doc){
		if (m_document != doc)
	        m_document = doc;
	}
	
    public boolean insertBefore(Node newChild, Node refChild, int ec)
    { return false; }

    public boolean replaceChild(Node newChild, Node oldChild, int ec)
    { return false; }

    public boolean removeChild(Node oldChild, int ec)
   { return false; }

    public boolean appendChild(Node newChild, int ec)
    { return false; }
    
	/**
	 * Returns the next node in pre-order: the first child, else the next sibling, else the next
	 * sibling of the nearest ancestor that has one. Climbing stops at a child of stayWithin, so
	 * the walk stays inside that subtree, and a childless stayWithin yields null rather than its
	 * own sibling.
	 */
	public Node traverseNextNode(Node stayWithin)
	{
		Node x;
	    if (firstChild() != null)
	        x = firstChild();
	    else if (this == stayWithin)
	        x = null;
	    else if (nextSibling() != null)
	        x = nextSibling();
	    else {
	        x = this;
	        while (x != null) {
	            if (x.nextSibling() != null || (stayWithin != null && x.parentNode() == stayWithin))
	                break;
	            x = x.parentNode();
	        }
	        if (x != null)
	            x = x.nextSibling();
	    }
	    return x;
	}


    
    public Node parentNode(){
    	return parent();
    }

    
    public Node nextSibling()
    {
        return m_next;
    }

    public Node firstChild()
    {
        if (isContainerNode())
             return containerFirstChild();
        else
            return null;
    }
    
    /**
     * Same climb as traverseNextNode, but it never descends into this node's children, so the
     * whole subtree rooted here is skipped.
     */
    public Node traverseNextSibling(Node stayWithin)
    {
        Node x;
        if (this == stayWithin)
            return null;
        if (nextSibling() != null) {
            x = nextSibling();
        } else {
            x = this;
            while (x != null) {
                if (x.nextSibling() != null || (stayWithin != null && x.parentNode() == stayWithin))
                    break;
                x = x.parentNode();
            }
            if (x != null)
                x = x.nextSibling();
        }
        return x;
    }

    /**
     * Steps back in pre-order, to the previous sibling's deepest last descendant, or else to the
     * parent. Only this == stayWithin gives null, so the parent is returned even when it is
     * stayWithin.
     */
    public  Node traversePreviousNode(Node stayWithin)
    {
        Node x;
        if (this == stayWithin)
	       x =  null;
        else if (previousSibling() != null) {
            x = previousSibling();
            while (x.lastChild() != null)
                x = x.lastChild();
        } else
            x = parentNode();
        return x;
    }
    
    public Node lastChild()
    {
        if (isContainerNode())
            return containerLastChild();
        
        return null;
    }

	public void insertedIntoDocument(){
		
	}
	public void removedFromDocument(){
		
	}
	public void dispatchFocusEvent(){
		
	}
	public void dispatchBlurEvent(){
		
	}
	public void defaultEventHandler(Event evt){
		
	}
	/**
	 * True flags every ancestor up to the root; false clears only this node and leaves the
	 * ancestor flags set.
	 */
	public void setNeedsStyleRecalc(boolean b) {
        m_styleChange = b;
        if ( b) {
            Node p = parentNode();
            while (p != null){
                 p.setChildNeedsStyleRecalc(true);
                 p = p.parentNode();
            }
        }
    }
	protected void setChildNeedsStyleRecalc(boolean b) {
        m_childNeedsStyleRecalc = b;
    }
	
	/**
	 * Sets the same value on every descendant recursively, so hiding a container hides its whole
	 * subtree.
	 */
	public void setHidden(boolean b){
		m_hidden=b;
        Node child= firstChild();
		while(child!=null){
			child.setHidden(b);
			child=child.nextSibling();
		}
	}
	
	public void attach(){
		m_attached = true;
	}
	public void detach(){
		m_attached = false;
	}
	
	public void setParent(Node parent){
		m_parent = parent;
	}
	public Node parent(){
		return m_parent;
	}

	public void setPreviousSibling(Node previous){
		m_previous = previous;
	}
	public void setNextSibling(Node next){
		m_next = next;
	}
	
	public boolean isElementNode(){
		return false;
	}

	public boolean hasTagName(String name){
		return false;
	}
	
	public String nodeName(){
		return null;
	}

	private NodeType nodeType(){
		
		return null;
	}
	
	public boolean hasChildNodes(){
		return (firstChild() != null);
	}

	public boolean isHTMLElement(){
		return false;
	}
	public boolean isHTMLRenderElement(){
		return false;
	}
	
	public boolean isTextNode(){
		return false;
	}

	public boolean isDocumentNode(){
		return false;
	}

	public boolean isContainerNode(){
		return false;
	}

	public void setFocus(boolean b){
		m_focused = b;
	}
	public boolean isFocusable(){
		return false;
	}
	public boolean isKeyboardFocusable(){
		return isFocusable();
	}
	public boolean isMouseFocusable(){
		return isFocusable();
	}
	public boolean focused(){
		return m_focused;
	}
	public boolean attached(){
		return m_attached;
	}
	public boolean disabled(){
		return false;
	}
	public boolean hidden(){
		return m_hidden;
	}
	public void recalcStyle(){
	}
	public boolean needsStyleRecalc(){
		return m_styleChange; 
	}
	public boolean childNeedsStyleRecalc(){
		return m_childNeedsStyleRecalc; 
	}
	public Document document(){
		return m_document;
	}
	public Node toNode(){
		return this;
	}

	public Node containerFirstChild(){
		return null;
	}

	public Node containerLastChild(){
		return null;
	}

	/**
	 * Runs only this node's default handler and returns true whatever that handler does.
	 */
	public boolean dispatchMouseEvent(EventType type,int x,int y){
		MouseEvent evt=new MouseEvent(type,x,y);
		defaultEventHandler(evt);
		return true;
	}
	public enum ConstructionType {
        CreateContainer,
        CreateElement,
        CreateOther,
        CreateText,
        CreateElementZeroRefCount
	}

}
