/*
 * Holds the layout state shared by all elements of one HTML page: the line table, a single
 * MeasureStatus cursor and the page's own stylesheet layered over the helper's default sheet.
 * Width and height come from the body element, 0 without one. Once parsing is done, resource loads
 * request layout and a repaint.
 */
package com.valdedex.webcore.html;

import com.valdedex.webcore.css.CHcStyle;
import com.valdedex.webcore.css.CHcStyleSheet;
import com.valdedex.webcore.css.THcTextStyle;
import com.valdedex.webcore.dom.Document;
import com.valdedex.webcore.page.WebView;
import com.valdedex.webcore.platform.Font;

import java.util.ArrayList;

public class HTMLDocument extends Document {
    public HTMLDocument(WebView aView) {     
        super(aView);
    }
    public int width() {
        HTMLBodyElement e = body();
        // Returns 0 while there is no body element.
        return e != null ? e.width() : 0;
    }

    public int height() {
        HTMLBodyElement e = body();
        return e != null ? e.height() : 0;
    }

    public MeasureStatus measureStatus() {
        return m_measureStatus;
    }

    /**
     * Public state flags read and set from outside; only EHCSInTransition has an accessor here.
     */
    public boolean EHCSAutoFocusDisabled = false;
    public boolean EHCSInTransition = false;
    public boolean EHCSFocusValid = false;
    public boolean EHCSSlideOccured = false;
    public boolean EHCSNeedRefresh = false;
    public boolean EHCSNeedRedraw = false;
    public boolean EHCSExiting = false;

    public void createDocumentElement() {
        // Creates the html root element once; later calls do nothing.
        if (documentElement() == null) {
            int ec = 0;
            HTMLElement e = new HTMLHtmlElement("html", this);
            appendChild(e, ec);
        }
    }

    public ArrayList<THcLineInfo> lines() {
        return m_lines;
    }

    // overwrite
    public void stylesheetLoaded() {
    }
    public void addStyleSheet(String aSource) {
        HTMLParser.ParseStyleSheet(aSource, m_styleSheet);
    }
    public void removeStyleClass(String aSelector) {}
    public void clearStyleSheet() {
    }
    public int styleSheetVersion() {
        // Default sheet version in the upper 16 bits, page sheet version in the lower; versions 3
        // and 5 give 196613.
        return (HTMLHelper.htmlHelper().DefaultStyleSheet().Version() << 16) + m_styleSheet.Version();
    }

    // use the below function rather than the same function of CHcStyleSheet 
    // since some classes, tag, id are different in some cases.
    public boolean getStyle(String aTag, String aClass, int aFakeClass, int aAttribute, CHcStyle aStyle) {
        CHcStyleSheet stylebase = HTMLHelper.htmlHelper().DefaultStyleSheet();
        // Both sheets are always consulted on the same style, default first so page rules apply
        // after it; true if either matched.
        boolean ret = stylebase.GetStyle(aTag, aClass, aFakeClass, aAttribute, aStyle);
    
        boolean ret1 = m_styleSheet.GetStyle(aTag, aClass, aFakeClass, aAttribute, aStyle);
    
        ret = ret || ret1;
    
        return ret;
    }

    public final CHcStyle getStyle(String aTag, String aClass, int aFakeClass, int aAttribute) {
        // Returns one shared style object that the next call clears and refills, so callers keep a
        // copy if they need it later.
        m_tempUsageStyle.ClearAll();
        getStyle(aTag, aClass, aFakeClass, aAttribute, m_tempUsageStyle);
        return m_tempUsageStyle;
    }

    public static HTMLDocument createHTMLDocument(WebView aView) {
        return new HTMLDocument(aView);
    }
    public static Document create(WebView aView) {
        return createHTMLDocument(aView);
    }

    public Font getFont(THcTextStyle aStyle) { return view().getFont(aStyle); }
    
    public THcLineInfo lineInfo(int lineNumber) {
        // An out-of-range line number throws IndexOutOfBoundsException.
        return m_lines.get(lineNumber);
    }

    public boolean hasEHCSInTransition() { return EHCSInTransition; }

    // overwrite
    public void resourceLoaded(int type) {
        super.resourceLoaded(type);

        // always remeasure when not done by parser
        if(!m_bParsing) {
            if(type == 1) setNeedrecalcStyle();
            view().setNeedsLayout(true);
            HTMLBodyElement eBody = body();
            if(eBody != null) view().repaint();
        }
    }
    
    private ArrayList<THcLineInfo> m_lines = new ArrayList<>();
    private MeasureStatus m_measureStatus = new MeasureStatus();

    private CHcStyleSheet m_styleSheet = new CHcStyleSheet();
    private CHcStyle m_tempUsageStyle = new CHcStyle();
}
