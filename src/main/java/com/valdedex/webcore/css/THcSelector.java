/*
 * A style selector matched against an element's tag, class, pseudo-state code and attribute code.
 * The EFC constants list the pseudo-states.
 */
package com.valdedex.webcore.css;

public class THcSelector {
    public static final int EFCNone = 0;
    public static final int EFCHover = 1;
    public static final int EFCLink = 2;
    public static final int EFCFocus = 3;
    public static final int EFCDown = 4;
    public static final int EFCError = 5;
    public static final int EFCWait = 6;

    public String m_tag = "";
    public String m_class = "";
    public int m_fakeclass;
    public int m_attribute;

    public void Empty() {

    }

    /**
     * An empty tag or class matches anything, and so does an attribute of 0. Tag and class compare
     * without regard to case, while the pseudo-state must match exactly. For example, a selector
     * with an empty tag, class "menu" and EFCHover matches ("div", "MENU", EFCHover, 7) but not
     * the same element with EFCNone.
     */
    public boolean Select(String aTag, String aClass, int aFakeClass, int aAttribute) {
        return ((m_class.length() == 0) || (m_class.equalsIgnoreCase(aClass))) &&
                ((m_tag.length() == 0) || (m_tag.equalsIgnoreCase(aTag))) &&
                m_fakeclass == aFakeClass &&
                ((m_attribute == 0) || (m_attribute == aAttribute));
    }
}
