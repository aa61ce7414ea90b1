/*
 * Lays out, styles, paints and handles input for a block container element that flows with its
 * siblings or, as the body, fills the view. Layout runs through measureAndLayout, which uses the
 * document's shared MeasureStatus as a cursor. It places the frame at the cursor or at a
 * style-given left or top, pushes a line alignment and text style, opens a fresh line context for
 * the children and runs the base layout over them. It then pops what it pushed and moves the
 * cursor past itself. Named string properties are routed to the style objects, a scrollbar, the
 * onclick target or the text content, and a click or the center key loads the onclick URL.
 */
package com.valdedex.webcore.html;

import android.graphics.Canvas;
import android.view.KeyEvent;

import com.valdedex.webcore.css.CHcStyle;
import com.valdedex.webcore.css.THcAlign;
import com.valdedex.webcore.css.THcLineWrap;
import com.valdedex.webcore.css.THcOverflow;
import com.valdedex.webcore.css.THcTextStyle;
import com.valdedex.webcore.css.THcVAlign;
import com.valdedex.webcore.css.TMargins;
import com.valdedex.webcore.dom.Document;
import com.valdedex.webcore.dom.Event;
import com.valdedex.webcore.dom.EventType;
import com.valdedex.webcore.dom.KeyboardEvent;
import com.valdedex.webcore.dom.Node;
import com.valdedex.webcore.platform.HcUtils;
import com.valdedex.webcore.platform.IntPoint;
import com.valdedex.webcore.platform.IntRect;
import com.valdedex.webcore.platform.IntSize;
import com.valdedex.webcore.platform.ScrollBar;

public class HTMLDivElement extends HTMLRenderElement {
    /**
     * Prefix that routes a property to the scrollbar; its 7 characters match the substring(0, 7)
     * checks in setProperty and getProperty.
     */
    private final String KScrollConnector = "scroll-";

    /**
     * Typed as a div and laid out as a block; isFocusable can still return true through a
     * container or a non-empty onclick.
     */
    public HTMLDivElement(String tagName, Document document) {
        super(tagName, document);
        m_typeId = HTMLElementTypeId.EElementTypeDiv;
        setBlock(true);
        m_focusable = false;
    }

    // overwrite
    public void layout() {
        // Measuring first means the scroll bars are updated and refreshed against the frame just
        // computed.
        measureAndLayout();
        updateScrollBars();
        //paint scrollbar
        if(m_scrollbar != null) {
            m_scrollbar.refresh();
        }
    }

    /**
     * Expects the shared MeasureStatus cursor to sit where this element belongs, and leaves it
     * just past the element with its own pushed align and text style popped again.
     */
    public void measureAndLayout(){
        MeasureStatus status =
        htmlDocument().measureStatus();
        status.SetCurrent(this);
        // update element style
        m_style.Update(htmlDocument());

        // --- horizontal and vertical position ---
        // align attribute may affect lineinfo
        CHcStyle style = m_style.Style();
        // Non-body elements flow inside the parent's frame; the body instead takes the view's
        // whole frame at the origin.
        if(!isBody()) {
            // align
            THcAlign align = new THcAlign();
            // Left and top are the defaults; GetAlign and GetVAlign report whether the margins
            // carry an alignment and fill these flags, which are read again further down.
            align.ELeft = true;
            THcVAlign valign = new THcVAlign();
            valign.EVTop = true;
    
            // EClearLeft, or no room left on the current line
            if(style.hasEClearLeft() || status.m_position.x() >= parentRenderElement().frameRect().right()) {
                status.NewLine(false);
            }
    
            // frame rect
            IntRect frameRect = new IntRect(status.m_position.x(), status.m_position.y(),
                parentRenderElement().frameRect().right() - status.m_position.x(), parentRenderElement().frameRect().height());

    
    
            // left, top
            if(style.hasELeft()) {
                // Setting both fixed flags exempts the element from the line offset and line
                // alignment hints applied further down.
                int left = style.m_left.GetRealValue(parentRenderElement().frameRect().width(), 0);
                frameRect.setLeft(parentRenderElement().frameRect().left() + left);
                EElementStateFixedX = true;
                EElementStateFixedY = true;
            }
            else if(style.m_margins.GetAlign(align)) {
                // Margin alignment only snaps to the parent's left here; the center or right shift
                // is added later through the align hint offset.
                frameRect.setLeft(parentRenderElement().frameRect().left());
                EElementStateFixedX = true;
            }
            if(style.hasETop()) {
                int top = style.m_top.GetRealValue(parentRenderElement().frameRect().height(), 0);
                frameRect.setTop(parentRenderElement().frameRect().top() + top);
                EElementStateFixedX = true;
                EElementStateFixedY = true;
            }
            else if(style.m_margins.GetVAlign(valign)) {
                frameRect.setTop(parentRenderElement().frameRect().top());
                EElementStateFixedY = true;
            }
    
            // move a little according to m_margin
            m_margins = style.m_margins.GetMargins(parentRenderElement().frameRect().size());
            frameRect.move(m_margins.m_left, m_margins.m_top);
            frameRect.setSize(new IntSize(frameRect.width() - m_margins.m_left - m_margins.m_right,
                frameRect.height() - m_margins.m_top - m_margins.m_bottom));
            // no below zero
            if(frameRect.bottom() < frameRect.top()) frameRect.setHeight(0);
            if(frameRect.width() < 0) frameRect.setWidth(0);
            if(frameRect.height() < 0) frameRect.setHeight(0);
    
            // -- set size --
            // width
            int width;
            if(style.hasEWidth())
                width = style.m_width.GetRealValue(parentRenderElement().frameRect().width(), frameRect.width());
            else
                width = frameRect.width();
            int height;
            if(style.hasEHeight())
                height = style.m_height.GetRealValue(parentRenderElement().frameRect().height(), frameRect.height());
            else
                height = 100000000;
    
            // divide to new line
            if(frameRect.left() + width > parentRenderElement().frameRect().right()
                && status.m_position.x() != parentRenderElement().frameRect().left()
                && !style.hasELeft() && !style.hasETop()) {
                status.NewLine(false);
                frameRect = new IntRect(status.m_position.x(), status.m_position.y(),
                    parentRenderElement().frameRect().size().width(), parentRenderElement().frameRect().size().height());
                frameRect.move(m_margins.m_left, m_margins.m_top);
            }
    
            // max width
            if(style.hasEMaxWidth()){
                int maxWidth = style.m_maxwidth.GetRealValue(parentRenderElement().frameRect().width(), width);
                // Scales height with width; a width of 400 and height of 300 with max width 200
                // become 200 by 150.
                if(maxWidth < width){
                    height = (int)((float)maxWidth / width * height);
                    width = maxWidth;
                }
            }
    
            // set dimension
            IntPoint p = (IntPoint)frameRect.topLeft().clone();
            setLocation(p);
            setWidth(width);
            setHeight(height);                    

            // Recorded so the line info lookup below and the cursor restore at the end refer to
            // the line this element sits on.
            m_lineNumber = status.LineNumber();

            if (style.hasEHidden())
                setHidden(true);
    
            // state
            if (style.hasEFaded() || this.hasEElementStateFaded()) {
                EElementStateFaded = true;
            } else {
                EElementStateFaded = false;
            }
    
            // focus status
            if(focused() && isFocusable())
                EElementStateInFocus = true;
            else
                EElementStateInFocus = false;

        }else{
        // for html client attributes: height and width
            setLocation(new IntPoint(0, 0));

            // The body fills the view at the origin, whatever the style says about position.
            setSize(document().view().frameRect().size());

            m_lineNumber = status.LineNumber();

            if(style.hasEFaded())
                EElementStateFaded = true;
            else
                EElementStateFaded = false;

            // Here to update scroll bar
            updateScrollBars();
        }
    
        // contentRect
        style.m_borders.ShrinkRect(m_frameRect);
        m_contentRect = (IntRect)m_frameRect.clone();
        m_paddings = style.m_paddings.GetMargins(m_contentRect.size());
        m_paddings.ShrinkRect(m_contentRect);
    
        THcAlign align = new THcAlign();
        align.ELeft = true; // set horizontal alignment to left as default.
        THcVAlign valign = new THcVAlign();
        valign.EVTop = true; // set vertical alignment to top as default.
        // When the paddings carry an alignment the content gets the full frame width, so centering
        // or right alignment has room.
        if (style.m_paddings.GetAlign(align)) {
            // paddings.align last longer than line
            setContentWidth(frameRect().width());
        }
        // Paired with PopLineAlign near the end of this method.
        status.PushLineAlign(align);

        // A clone, so layering the focus and pressed styles does not change the element's own text
        // style.
        THcTextStyle textstyle = (THcTextStyle)style.m_textstyle.clone();
        // focus
        if (hasEElementStateInFocus()) {
            m_focusStyle.Update(htmlDocument());
            if (!m_focusStyle.IsNull())
                textstyle.Add(m_focusStyle.Style().m_textstyle);
        }
        // down
        if(hasEElementStateDown()) {
            m_downStyle.Update(htmlDocument());
            if(!m_downStyle.IsNull())
                textstyle.Add(m_downStyle.Style().m_textstyle);
        }
        status.PushTextStyleL(textstyle);
    
        // set line and position to new context
        IntPoint origPos = (IntPoint)status.m_position.clone();
        // Saves the outer cursor, then opens a new line entry and moves the cursor to the
        // content's top-left so the children lay out inside this element.
        status.m_lines.add(new THcLineInfo());
        status.m_lineNumber = status.m_lines.size() - 1;
        status.m_position = (IntPoint)contentRect().topLeft().clone();

        // align hint, used for child
        IntPoint offset = new IntPoint(0, 0);
        if(!isBody()) {
            if (style.m_margins.GetAlign(align)) {
                // With a parent 320 wide, this element 200 wide and a right margin of 10,
                // centering shifts by 60 and right alignment by 110.
                int centerOffset = status.NO_BELOW_ZERO_MINUS(parentRenderElement().frameRect().width(), this.size().width()) / 2;
                int rightOffset = status.NO_BELOW_ZERO_MINUS(parentRenderElement().frameRect().width(), this.size().width() + m_margins.m_right);
                if (align.ECenter) {
                    offset.setX(centerOffset);
                } else if(align.ERight) {
                    offset.setX(rightOffset);
                } // default left that is nothing to do
            }
            if (style.m_margins.GetVAlign(valign)) {
                if (valign.EVCenter) {
                    offset.setY(status.NO_BELOW_ZERO_MINUS(parentRenderElement().frameRect().height(), this.frameRect().height()) / 2);
                } else if(valign.EVBottom) {
                    offset.setY(status.NO_BELOW_ZERO_MINUS(parentRenderElement().frameRect().height(), this.frameRect().height() + m_margins.m_bottom));
                } // default top that is nothing to do
            }
        }

        // lineinfo hint
        // Any time line info can be got.
        THcLineInfo lineInfos = htmlDocument().lineInfo(m_lineNumber);
        if (!hasEElementStateFixedX()) {
            offset.setX(offset.x() + lineInfos.iXOffset);
        }
        if (!hasEElementStateFixedY()) {
            if (m_lineVAlign.EVCenter) {
                offset.setY(offset.y() + (lineInfos.iHeight - m_lineHeight) / 2);
            } else if (m_lineVAlign.EVBottom) {
                offset.setY(offset.y() + lineInfos.iHeight - m_lineHeight);
            } // default top that is nothing to do
        }
        
    
        // paddings
        int paddingOffsetY = 0;
        // Padding alignment shifts the content vertically inside the frame by the free height, or
        // half of it when centered.
        if(style.m_paddings.GetVAlign(valign)) {
            if (valign.EVCenter) {
                paddingOffsetY = status.NO_BELOW_ZERO_MINUS(frameRect().height(), contentSize().height()) / 2;
            } else if(valign.EVBottom) {
                paddingOffsetY = status.NO_BELOW_ZERO_MINUS(frameRect().height(), contentSize().height());
            } // default top that is nothing to do
        }
        // The move happens only when some offset is nonzero.
        if(offset.x() != 0 || offset.y() != 0 || paddingOffsetY != 0){
            contentRect().move(offset.x(), offset.y() + paddingOffsetY);
        }
    
        // children layout
        // Here call the parent's layout to do the real layout of its children! Must do this before call functions of status.
        super.layout();
    
        // Get last line
        if(!isBody()) {
            // The children changed the current element, so it is reset before closing their last
            // line, which leaves the cursor y below all content.
            status.SetCurrent(this);
            status.NewLine(false);
        }
        // Content height is how far the cursor advanced below the content top.
        contentRect().setHeight(status.m_position.y() - contentRect().top());

        // update scrollbars' adjust
        if(m_scrollbar != null)
            m_scrollbar.adjustScrollPos();
    
        // paddings
        m_paddings = style.m_paddings.GetMargins(frameRect().size());
        // Frame top 10, height 100000000, content 50 and paddings 4 and 4 give deltaY -99999942,
        // so the frame height becomes 58.
        int deltaY = frameRect().top() + contentSize().height() - frameRect().bottom()
            + m_paddings.m_bottom + m_paddings.m_top;
        if(!style.hasEHeight()){
            // only change height.
            frameRect().setHeight(frameRect().height() + deltaY);
        }else{
            // With an explicit height, the frame only grows, and only when overflow is visible.
            if(deltaY >= 0 && style.hasEOverflow() && style.m_overflow == THcOverflow.EOverflowVisible){
                frameRect().setHeight(frameRect().height() + deltaY);
            }
        }
    
        // line count , don't consider multiline, so still use status.m_position.y()
        // for absolute positon, it can't be measured as inline
        status.PopTextStyle();
        status.PopLineAlign();
        status.m_position = (IntPoint)origPos.clone();
        status.m_lineNumber = m_lineNumber;
        // Distance from the restored cursor y to the frame bottom plus the bottom margin; cursor
        // 100, top 110, height 58 and margin 5 give 73.
        m_lineHeight = frameRect().top() + frameRect().height() - status.m_position.y() + m_margins.m_bottom;
        // The current line grows to hold this element unless it is positioned by top.
        if(!style.hasETop())
            status.CurrentLineInfo().SetHeightIfGreater(m_lineHeight);
        if(!style.hasELeft()) {
            // Moves the cursor past the right edge and right margin so a following sibling
            // continues on the same line.
            status.m_position.setX(frameRect().left() + frameRect().width() + m_margins.m_right);
        }
        if(!style.hasETop()) {
            // insert to line as inline element
            status.CurrentLineInfo().SetHeightIfGreater(m_lineHeight);
        }
        // Non-floating elements end the line after themselves, so only float-left divs let
        // siblings share it.
        if(!style.hasEFloatLeft() && !isBody()){
            // if font size change, it may cause some left region.
            status.NewLine(false);
        }
    }

    // overwrite
    // Re create style since css sheets may be changed
    public void recalcStyle() {
        // Re-resolves the element's style and its focus style, then the children through the base
        // class.
        HTMLDocument doc = htmlDocument();
        // update m_style
        m_style.Update(doc);
    
        // update m_focusStyle
        if (m_focusStyle.Update(doc)) {
        
            // fill textstyle
            if(m_focusStyle.Style().hasEBackColor()){
                // Copies the focus style's background and top border into its text style, so the
                // focus text style layered in during layout carries them.
                m_focusStyle.Style().m_textstyle.EBackColor = true;
                m_focusStyle.Style().m_textstyle.m_backcolor = m_focusStyle.Style().m_backcolor;
            }else
                m_focusStyle.Style().m_textstyle.EBackColor = false;
            
            if(!m_focusStyle.Style().m_borders.IsEmpty()){
                m_focusStyle.Style().m_textstyle.EBorder = true;
                m_focusStyle.Style().m_textstyle.m_border = m_focusStyle.Style().m_borders.m_top;
            }else
                m_focusStyle.Style().m_textstyle.EBorder = false;
        
        }
    
        // children
        super.recalcStyle();
    }

    // overwrite
    public void paint(PaintInfo paintInfo) {
        Canvas gc = paintInfo.gc;
        // Skips everything when the display rect misses the area being painted; the focus style is
        // drawn inset by its margins, then the children, then the body's scrollbar on top.
        IntRect rect = (IntRect)displayRect().clone();
        if (rect.intersects(paintInfo.rect)) {
            HcUtils.DrawBackgroundAndBorders(htmlDocument(), gc, rect,m_style.Style());  
      
            // paint focus border
            if (focused() && !m_focusStyle.IsNull()) {
                TMargins margins = m_focusStyle.Style().m_margins.GetMargins(size());
                margins.ShrinkRect(rect);
                HcUtils.DrawBackgroundAndBorders(htmlDocument(), gc, rect, m_focusStyle.Style());
            }
            super.paint(paintInfo);
    
            //paintScrollbar
            if(m_scrollbar != null && isBody())
                m_scrollbar.draw(gc);
        }
    
    }

    // overwrite the below virtual functions
    public boolean setProperty(String name, String value) {
        // The base class gets the first chance; a property handled there or by any branch below
        // returns true, and an unknown name returns false.
        if (super.setProperty(name, value)) {
        } else if (name.equalsIgnoreCase("focusing")) {
            // Any nonzero integer value makes the element focusable.
            m_focusable = HcUtils.StrToInt(value) != 0;
        } else if (name.equalsIgnoreCase("align")) {
            m_style.SetSingleStyle("align", value);
        } else if (name.equalsIgnoreCase("line-wrap")) {
            // line-wrap="scroll" OR "clip" OR "auto"
            if (value.equalsIgnoreCase("auto"))
                m_lineWrapMode = THcLineWrap.ELWAuto;
            else if (value.equalsIgnoreCase("clip"))
                m_lineWrapMode = THcLineWrap.ELWClip;
            else if (value.equalsIgnoreCase("scroll"))
                m_lineWrapMode = THcLineWrap.ELWScroll;
        } else if (name.equalsIgnoreCase("innertext")) {
            // replace root of all contents of element with a textelement
            clearContent();
            // An empty value leaves the element with no children; otherwise one text child carries
            // the value in the element's text style at the element's offset.
            if(value.length() != 0) {
                int errorcode = 0;
                HTMLTextElement eText = (HTMLTextElement)HTMLElementFactory.createHTMLElement("text", htmlDocument());
                if(eText != null) {
                    eText.AppendTextL(m_style.Style().m_textstyle, value);
                    eText.prepare();
                    eText.setXoffset(offsetPoint().x());
                    eText.setYoffset(offsetPoint().y());
                    appendChild(eText, errorcode);
                }
            }
        } else if (name.equalsIgnoreCase("onclick")) {
            m_onClick = value;
        } else if (name.equalsIgnoreCase("class")) {
            m_style.SetClass(value);
        } else if (name.equalsIgnoreCase("style")) {
            m_style.SetStyle(value);
        } else if (name.length() >= 6 && name.substring(0, 6).equalsIgnoreCase("style.")) {
            m_style.SetSingleStyle(name.substring(6), value);
        } else if (name.equalsIgnoreCase("focus-class")) {
            m_focusStyle.SetClass(value);
        } else if (name.equalsIgnoreCase("focus-style")) {
            m_focusStyle.SetStyle(value);
        } else  if (name.length() >= 7 && name.substring(0, 7).equalsIgnoreCase(KScrollConnector)) {
            // A scrollbar is created on demand and owns all "scroll-" properties from then on.
            if(!hasEElementStateRuntime() || m_scrollbar != null) {
            if (m_scrollbar == null)
                m_scrollbar = new ScrollBar(this);
            return m_scrollbar.setProperty(name, value);
            }
        } else {
            return false;
        }

        return true;
          
    }
    public String getProperty(String name, String buffer) {
        // Starts from the base class result and overrides it for the names handled here.
        String buf = super.getProperty(name, buffer);
        if (name.equalsIgnoreCase("onclick")) {
            buf = m_onClick;
        } else if(name.length() >= 7 && name.substring(0, 7).equalsIgnoreCase(KScrollConnector)) {
            if(m_scrollbar != null) {
                buf = m_scrollbar.getProperty(name, buf);
            }
        } else if (name.equalsIgnoreCase("innertext")) {
            // get all text
            HTMLRenderElement eEnd = nextHTMLElementSibling();
            // Walks descendants in document order, within this element, until the next sibling.
            // Every node in that range must be an HTMLRenderElement or the cast throws.
            Node n = traverseNextNode(this);
            // Each text node's GetTextL receives the text gathered so far.
            while(n != null && n != eEnd) {
                if(((HTMLRenderElement)n).typeId() == HTMLElementTypeId.EElementTypeText) {
                    HTMLTextElement text = (HTMLTextElement)n;
                    buf = text.GetTextL(buf);
                }
    
                n = n.traverseNextNode(this);
            }
        } else if (name.equalsIgnoreCase("class")) {
            buf = m_style.Class();
        } else if (name.equalsIgnoreCase("buf-size")) {
            // Sums the text lengths of direct element children that are text elements only,
            // returned as a decimal string.
            int bufSize = 0;
            HTMLElement e = (HTMLElement)firstElementChild();
            while(e != null){
                if(e.typeId() == HTMLElementTypeId.EElementTypeText){
                    HTMLTextElement te = (HTMLTextElement)e;
                    bufSize += te.GetTextLengthL();
                }
                e = (HTMLElement)e.nextElementSibling();
            }
            buf = String.format("%d", bufSize);
        } else if (name.length() >= 6 && name.substring(0, 6).equalsIgnoreCase("style.")) {
            m_style.GetSingleStyle(name.substring(6), buf);
        }
    
        return buf;
    }

    public void clearContent() {
       removeChildren();
    }

    public void prepare() {
        super.prepare();
        m_style.Update(htmlDocument());
        m_style.SetTag(tagName());
        updateScrollBars();
    }

    public boolean isFocusable() {
        // Focusable by the "focusing" property, by being a container, or by having an onclick
        // target.
        return m_focusable || isContainer() || m_onClick.length() != 0 ;
    }

    // overwrite
    public void defaultEventHandler(Event evt) {
        // on click, or on the select key while focused, follow the onclick url
        if (evt.type() == EventType.CLICK ||
            (evt.type() == EventType.KEYPRESS && focused())) {

            KeyboardEvent k = null;
            // Only keyboard keypress events are checked for a key; any key other than the D-pad
            // center goes straight to the base handler.
            if (evt.type() == EventType.KEYPRESS && evt.isKeyboardEvent()) {
                k = (KeyboardEvent)evt;
            }

            if(k != null && k.keyCode() != KeyEvent.KEYCODE_DPAD_CENTER) {
                super.defaultEventHandler(evt);
                return;
            }

            // A click or center key loads the onclick URL when one is set and marks the event
            // handled, then the base handler still runs.
            if(m_onClick.length() != 0) {
                document().view().loader().urlSelected(m_onClick);
            }

            evt.setDefaultHandled();

        }
        super.defaultEventHandler(evt);
    }

    // overwrite
    public void drawFocusFrame(PaintInfo paintInfo) {
        // div element's focus frame is defined by user
        // so do nothing here.
    }
    
    /**
     * False from the constructor; the "focusing" property sets it.
     */
    private boolean m_focusable;
}
