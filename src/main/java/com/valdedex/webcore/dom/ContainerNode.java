/*
 * Keeps a node's children as a doubly linked list, using first and last pointers here and the
 * sibling links stored on each child. insertBefore, appendChild and replaceChild first take the
 * incoming node from its current parent through removeChild, then splice it in. removeChild
 * unlinks a child fully and tells it that it has left the document. addChild links a node at the
 * end without detaching it first, and it is the only insertion path that calls
 * insertedIntoDocument. Document-level notifications and attach and detach pass down through every
 * child in list order.
 */
package com.valdedex.webcore.dom;

/**
 * represents a node containing a list of children.
 */
public class ContainerNode extends Node {
    private Node m_firstChild;
    private Node m_lastChild;

    protected ContainerNode(Document document, ConstructionType constructionType) {
        super(document, constructionType);
        m_firstChild = null;
        m_lastChild = null;
    }

    @Override
    public Node firstChild() {
        return m_firstChild;
    }

    @Override
    public Node lastChild() {
        return m_lastChild;
    }

    @Override
    public boolean insertBefore(Node newChild, Node refChild, int exceptionCode) {
        boolean result;
        int ec = 0;
        if (refChild == null) {
            result = appendChild(newChild, ec);
        } else {
            if (refChild.parentNode() != this) {
                return false;
            } else {
                // Nothing to move when newChild already sits just before refChild or is refChild
                // itself.
                if (refChild.previousSibling() == newChild || refChild == newChild) {
                    result = true;
                } else {
                    Node p = refChild;
                    Node m = newChild;
                    Node o = m.parentNode();
                    if (o != null) {
                        // This may be this very container when newChild is being moved within the
                        // list.
                        o.removeChild(m, ec);
                    }
                    if (ec != 0) {
                        return false;
                    } else {
                        // Read after the removal, so it reflects the list as it now stands. The
                        // last-child pointer never changes here, because refChild stays after the
                        // new node.
                        p = refChild.previousSibling();
                        refChild.setPreviousSibling(m);
                        if (p != null) {
                            p.setNextSibling(m);
                        } else {
                            m_firstChild = m;
                        }
                        m.setParent(this);
                        m.setPreviousSibling(p);
                        m.setNextSibling(refChild);
                        result = true;
                    }

                }
            }

        }
        return result;
    }

    @Override
    public boolean replaceChild(Node newChild, Node oldChild, int exceptionCode) {
        boolean result;
        if (oldChild == newChild) {
            result = true;
        } else {
            if (oldChild == null || oldChild.parentNode() != this) {
                return false;
            } else {
                // The neighbours are captured before removal, since removeChild clears oldChild's
                // links.
                Node prev = oldChild.previousSibling();
                Node next = oldChild.nextSibling();
                removeChild(oldChild, exceptionCode);
                Node n = newChild;
                // The body runs at most once: after one pass prev becomes n, so the check prev !=
                // n fails. It is also skipped when newChild already sits right after prev, which
                // happens when newChild was oldChild's next sibling.
                for (; n != null && (prev == null || (prev != n && prev != n.previousSibling())); prev = n) {
                    Node p1 = n.parentNode();
                    if (p1 != null) {
                        p1.removeChild(n, exceptionCode);
                    }
                    // Gives up when detaching n took prev out of this list, or when n's old parent
                    // did not let it go.
                    if (prev != null && prev.parentNode() != this) {
                        break;
                    }
                    if (n.parentNode() != null) {
                        break;
                    }
                    Node z = null;
                    if (prev != null) {
                        z = prev.nextSibling();
                        prev.setNextSibling(n);
                    } else {
                        // With no previous sibling, the new node goes in at the front. The current
                        // first child is read again, because detaching n may have changed it.
                        next = m_firstChild;
                        z = next;
                        m_firstChild = n;
                    }
                    if (z != null) {
                        z.setPreviousSibling(n);
                    } else {
                        m_lastChild = n;
                    }
                    n.setParent(this);
                    n.setPreviousSibling(prev);
                    n.setNextSibling(next);
                }
                result = true;
            }

        }

        return result;
    }

    @Override
    public boolean removeChild(Node oldChild, int exceptionCode) {
        boolean result;
        if (oldChild != null && oldChild.parentNode() == this) {


            Node n = oldChild;
            Node p = n.previousSibling();
            Node o = n.nextSibling();
            if (o != null) {
                o.setPreviousSibling(p);
            }
            if (p != null) {
                p.setNextSibling(o);
            }

            if (m_firstChild == n) {
                m_firstChild = o;
            }
            if (m_lastChild == n) {
                m_lastChild = p;
            }
            n.setPreviousSibling(null);
            n.setNextSibling(null);
            n.setParent(null);

            n.removedFromDocument();
            result = true;
        } else {

            result = false;
        }
        return result;
    }

    @Override
    public boolean appendChild(Node newChild, int exceptionCode) {
        boolean result;
        int ec = 0;
        if (newChild != m_lastChild || newChild == null) {
            Node n = newChild;
            Node p = n.parentNode();
            if (p != null) {
                p.removeChild(n, ec);
                if (ec != 0) {
                    return false;
                } else if (n.parentNode() != null) {
                    return true;
                }
            }

            n.setParent(this);
            if (m_lastChild != null) {
                n.setPreviousSibling(m_lastChild);
                m_lastChild.setNextSibling(n);
            } else {
                m_firstChild = n;
            }
            m_lastChild = n;
            result = true;
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Expects a node that belongs to no list: it is linked at the end without being removed from
     * any other parent and without its next sibling being reset. Returns this so calls can be
     * chained.
     */
    public ContainerNode addChild(Node child) {
        Node last = m_lastChild;
        child.setParent(this);
        if (last != null) {
            child.setPreviousSibling(last);
            last.setNextSibling(child);
        } else
            setFirstChild(child);
        setLastChild(child);
        child.insertedIntoDocument();

        return this;
    }

    @Override
    public boolean hasChildNodes() {
        return m_firstChild != null;
    }

    /**
     * Walks the whole sibling chain, so the cost grows with the number of children.
     */
    public int childNodeCount() {
        int count = 0;
        Node n = firstChild();

        for (Node p = n; p != null; p = p.nextSibling()) {
            count++;
        }

        return count;
    }

    @Override
    public void insertedIntoDocument() {
        super.insertedIntoDocument();

        for (Node p = m_firstChild; p != null; p = p.nextSibling()) {
            p.insertedIntoDocument();
        }

    }

    @Override
    public void removedFromDocument() {
        super.removedFromDocument();
        for (Node p = m_firstChild; p != null; p = p.nextSibling()) {
            p.removedFromDocument();
        }
    }

    /**
     * Removes all child nodes of this ContainerNode.
     *
     * @return True if any nodes were removed.
     */
    public boolean removeChildren() {
        if (m_firstChild != null) {
            while (true) {
                if (m_firstChild == null)
                    break;
                // The next sibling is saved before the current child's links are cleared, because
                // clearing them would lose the rest of the chain.
                Node n = m_firstChild.nextSibling();
                m_firstChild.setPreviousSibling(null);
                m_firstChild.setNextSibling(null);
                m_firstChild.setParent(null);
                m_firstChild.removedFromDocument();
                if (n == m_firstChild)
                    break;
                m_firstChild = n;
            }

            m_firstChild = null;
            m_lastChild = null;
            return (true);
        }
        return (false);
    }

    @Override
    public boolean isContainerNode() {
        return true;
    }

    @Override
    public void attach() {
        for (Node s = m_firstChild; s != null; s = s.nextSibling()) {
            s.attach();
        }
        super.attach();
    }

    @Override
    public void detach() {
        for (Node s = m_firstChild; s != null; s = s.nextSibling()) {
            s.detach();
        }
        setChildNeedsStyleRecalc(false);

        super.detach();
    }

    protected void setFirstChild(Node child) {
        m_firstChild = child;
    }

    protected void setLastChild(Node child) {
        m_lastChild = child;
    }

    @Override
    public Node containerFirstChild() {
        return firstChild();
    }

    @Override
    public final Node containerLastChild() {
        return lastChild();
    }
}
