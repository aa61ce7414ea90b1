/*
 * Draws a select form control as a bordered box holding the selected option's text, with a
 * separately styled drop-down button on its right. It sizes itself from its longest option and
 * exposes its selection through string-keyed properties. On a click or centre-key press it opens
 * an Android single-choice dialog. The option texts, the option values and m_selectedIndex are
 * shared by painting, layout, the property methods and the dialog. prepare() picks the longest
 * option before layout() measures it.
 */
package com.valdedex.webcore.html;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.valdedex.webcore.css.RHcStyle;
import com.valdedex.webcore.css.THcTextStyle;
import com.valdedex.webcore.dom.Document;
import com.valdedex.webcore.dom.Event;
import com.valdedex.webcore.dom.EventType;
import com.valdedex.webcore.dom.KeyboardEvent;
import com.valdedex.webcore.page.WebView;
import com.valdedex.webcore.platform.Font;
import com.valdedex.webcore.platform.HcUtils;
import com.valdedex.webcore.platform.IntPoint;
import com.valdedex.webcore.platform.IntRect;
import com.valdedex.webcore.platform.IntSize;

import java.util.ArrayList;

public class HTMLSelectElement extends HTMLFormControlElement {
    private String m_title;

    private String m_type;

    private int m_button;

    /**
     * Index of the option with the most characters, set by prepare() and measured by layout() to
     * find the control's width.
     */
    private int m_saveIndex;

    /**
     * Set through the "disabled" property and read by isFocusable().
     */
    public boolean EDisabled = false;

    /**
     * Carries the class "selectbutton"; if its style is hidden, paint() skips the button and its
     * arrow.
     */
    private RHcStyle m_buttonStyle; //!< Draw the select button.

    private int m_selectedIndex; //!< The selected index value

    // Store the value and text list.
    private ArrayList<String> m_textArray;

    /**
     * Option values, read with the same index as m_textArray: "value" lookups store the matching
     * position as m_selectedIndex, which then picks the text to paint.
     */
    private ArrayList<String> m_valueArray;

    private int m_lastCloseTime;

    /**
     * Row chosen in the open dialog but not yet confirmed; only the positive button copies it into
     * m_selectedIndex.
     */
    private int m_position;

    public HTMLSelectElement(String tagName, Document document,
            HTMLFormElement form) {
        super(tagName, document, form);
        this.m_typeId = HTMLElementTypeId.EElementTypeSelect;
        this.m_buttonStyle = new RHcStyle();
        m_buttonStyle.SetTag(tagName);
        m_buttonStyle.SetClass("selectbutton");
        this.m_selectedIndex = 0;
        this.m_lastCloseTime = 0;
        this.setBlock(true);

        m_textArray = new ArrayList<String>();
        m_valueArray = new ArrayList<String>();
    }

    /**
     * Lays out the button as a square-ish box at the right end of the control and the text area to
     * its left. Painting the text reads m_textArray at m_selectedIndex, so the index must lie
     * inside the option list.
     */
    public void paint(PaintInfo paintInfo) {
        Canvas gc = paintInfo.gc;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        IntRect rect = displayRect();
        HcUtils
                .DrawBackgroundAndBorders(htmlDocument(), gc, rect, m_style
                        .Style());

        // The button starts one element height (less 2 px) from the right edge and reaches the
        // bottom-right corner; with a 100 px right edge and a height of 21 it starts at x = 81
        // before shrinking.
        IntRect dropBoxRect = new IntRect(new IntPoint(
                rect.right() - this.height() + 2, rect.top()), rect
                .bottomRight());
        final int shrink = 2;
        dropBoxRect.Shrink(shrink, shrink);
        rect.Shrink(3, 1);
        // The text area stops 4 px left of the button: with a text left of 3 and a button left of
        // 83 the width becomes 76.
        rect.setWidth(dropBoxRect.left() - 4 - rect.left());

        if (!m_buttonStyle.Style().hasEHidden()) {
            HcUtils.DrawBackgroundAndBorders(htmlDocument(), gc, dropBoxRect,
                    m_buttonStyle.Style());
            IntPoint pt = dropBoxRect.center();
            final int h = 2;
            final int w = 4;

            // A downward-pointing triangle 8 px wide and 4 px tall, centred on the button.
            Point[] point = { new Point(pt.x() - w, pt.y() - h),
                    new Point(pt.x() + w, pt.y() - h),
                    new Point(pt.x(), pt.y() + h) };
            final int gray = 0xff999999;
            paint.setColor(gray);
            Path path = new Path();
            path.moveTo(point[0].x, point[0].y);
            path.lineTo(point[1].x, point[1].y);
            path.lineTo(point[2].x, point[2].y);
            gc.drawPath(path, paint);

            // Draw the focus
            if (focused()) {
                int widget_focus_color = 0xff56a4dc;
                paint.setColor(widget_focus_color);
                paint.setStyle(Paint.Style.STROKE);
                // When focused, a line in the focus colour marks the button's left edge. The arrow
                // is then refilled in the same colour over the gray one.
                gc.drawLine(dropBoxRect.left(), dropBoxRect.top(), dropBoxRect
                        .left(), dropBoxRect.bottom(), paint);
                Path path1 = new Path();
                path1.moveTo(pt.x() - w, pt.y() - h);
                path1.lineTo(pt.x() + w, pt.y() - h);
                path1.lineTo(pt.x(), pt.y() + h);
                paint.setStyle(Paint.Style.FILL);
                gc.drawPath(path1, paint);
            }
        }

        if (m_textArray.size() > 0) {
            Paint tpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            Font font = htmlDocument().getFont(m_style.Style().m_textstyle);
            tpaint.setTypeface(font.getTypeface());
            tpaint.setTextSize(font.getSize());
            THcTextStyle style = m_style.Style().m_textstyle;
            String p = m_textArray.get(m_selectedIndex);

            if (style.hasEColor()) {
                int rgb = m_style.Style().m_textstyle.m_color.Rgb();
                tpaint.setColor(rgb);
            } else {
                tpaint.setColor(Color.BLACK);
            }

            if (style.hasEBackColor()) {
                tpaint.setAlpha(255);
                Paint backPaint = new Paint();
                backPaint.setColor(style.m_backcolor.Rgb());
                gc.drawRect(rect.left(), rect.top(), rect.right(), rect.bottom(), backPaint);
            } else {
                gc.drawColor(Color.TRANSPARENT);
            }

            final int rate = 3;
            // The baseline sits a third of the text-rect height above its bottom. A 21 px rect
            // gives 7.
            final int baselineOffset = rect.height() / rate;

            // Clipping to the text area keeps a long option from running under the drop-down
            // button; save/restore limits the clip to this text only.
            gc.save();
            Rect crect = new Rect(rect.left(), rect.top(), rect.right(), rect
                    .bottom());
            gc.clipRect(crect);
            gc.drawText(p, rect.left(), rect.bottom() - baselineOffset, tpaint);
            gc.restore();
        }

        if (focused()) {
            drawFocus(paintInfo);
        }
    }

    /**
     * Width is at least 80 px, or the longest option's pixel width plus 10 (a 100 px option gives
     * 110). Height is the font height plus 7, but never under 15 (a 14 px font gives 21).
     */
    public void layout() {
        MeasureStatus status = htmlDocument().measureStatus();
        status.SetCurrent(this);
        Font font = htmlDocument().getFont(m_style.Style().m_textstyle);
        int width = 80;
        if (m_textArray.size() > 0) {
            width = max(width, HtmlCtlUtils.TextWidthInPixels(font,
                    m_textArray.get(this.m_saveIndex)) + 10);
        }

        doLayout(
                status,
                m_style.Style(),
                new IntSize(
                        width,
                        max(HtmlCtlUtils.HeightInPixels(font) + 7,
                                15)), false);
    }

    private int max(int a, int b) {
        return (a > b) ? a : b;
    }

    public boolean isFocusable() {
        return !EDisabled;
    }

    public ArrayList<String> textArray() {
        return m_textArray;
    }

    public ArrayList<String> valueArray() {
        return m_valueArray;
    }

    public int selectedIndex() {
        return m_selectedIndex;
    }

    public void setSelectedIndex(int i) {
        this.m_selectedIndex = i;
    }

    /**
     * Picks the option with the most characters, not the most pixels. Strict ">" keeps the first
     * option on ties, and an empty list leaves the index at 0.
     */
    public void prepare() {
        super.prepare();

        int length = 0;
        m_saveIndex = 0;

        int size = m_textArray.size();
        for (int n = 0; n < size; ++n) {
            if (this.m_textArray.get(n).length() > length) {
                length = m_textArray.get(n).length();
                m_saveIndex = n;
            }
        }

    }

    public void closeUpListBox() {
    }

    /**
     * Both the control style and the button style are refreshed against the document before the
     * base class recalculates.
     */
    public void recalcStyle() {
        HTMLDocument doc = htmlDocument();
        m_style.Update(doc);
        m_buttonStyle.Update(doc);
        super.recalcStyle();
    }

    /**
     * Returns true when the key is handled here or by the base class, and false for unknown keys.
     */
    public boolean setProperty(String key, String value) {
        boolean flag;
        if (super.setProperty(key, value))
            flag = true;
        else if (key.equalsIgnoreCase("selected-index")) {
            m_selectedIndex = HcUtils.StrToInt(value);
            // Clamps to the first and last option. With no options the index is forced to 0.
            if (m_textArray.size() == 0 || m_selectedIndex < 0)
                m_selectedIndex = 0;
            else if (m_selectedIndex >= m_textArray.size())
                m_selectedIndex = m_textArray.size() - 1;
        } else if (key.equalsIgnoreCase("disabled")) {
            if (HcUtils.StrToBool(value))
                EDisabled = true;
            else
                EDisabled = false;
        } else if (key.equalsIgnoreCase("title"))
            m_title = value;
        else if (key.equalsIgnoreCase("type"))
            m_type = value;
        else if (key.equalsIgnoreCase("value")) {
            int count = m_valueArray.size();
            // Matches values case-insensitively and stops at the first hit. If no value matches,
            // the selection is left unchanged.
            for (int n = 0; n < count; ++n)
                if (m_valueArray.get(n).equalsIgnoreCase(value)) {
                    m_selectedIndex = n;
                    break;
                }
        } else if (key.equalsIgnoreCase("text-array")) {
            HcUtils.StrToInt(value);
            m_textArray.clear();
        } else if (key.equalsIgnoreCase("value-array")
                || key.equalsIgnoreCase("option-array"))
            ;
        else if (key.equalsIgnoreCase("onchange"))
            m_onChange = value;
        else if (key.equalsIgnoreCase("class"))
            m_style.SetClass(value);
        else if (key.equalsIgnoreCase("style"))
            m_style.SetStyle(value);
        else if (key.regionMatches(true, 0, "style.", 0, 6)) {
            // Strips the "style." prefix, so "style.color" sets the single property "color".
            m_style.SetSingleStyle(key.substring(6), value);
        } else
            return false;
        return true;
    }

    /**
     * Starts from the base class result and overrides it for the keys known here. Any other key
     * returns the base value as is.
     */
    public String getProperty(String key, String buffer) {
        String ret = super.getProperty(key, buffer);
        if (key.equalsIgnoreCase("value")) {
            if (m_valueArray.size() > 0)
                ret = m_valueArray.get(m_selectedIndex);
            else
                ret = "";
        } else if (key.equalsIgnoreCase("buf-size")) {
            // Reports the current value's length as a decimal string: a value "abc" gives "3", and
            // no values give "0".
            if (m_valueArray.size() > 0) {
                ret = String.format("%d", m_valueArray.get(m_selectedIndex)
                        .length());
            } else {
                ret = "0";
            }
        } else if (key.equalsIgnoreCase("type"))
            ret = m_type;
        else if (key.equalsIgnoreCase("onchange"))
            ret = m_onChange;
        else if (key.equalsIgnoreCase("selected-index"))
            ret = String.format("%d", m_selectedIndex);
        else if (key.equalsIgnoreCase("class"))
            ret = m_style.Class();
        else if (key.regionMatches(true, 0, "style.", 0, 6))
            m_style.GetSingleStyle(key.substring(6), ret);
        return ret;
    }

    /**
     * Clicks are handled whether or not the control has focus, key presses only while it is
     * focused. Any other event type is not handled here or passed to the base handler.
     */
    public void defaultEventHandler(Event evt) {
        if (evt.type() == EventType.CLICK
                || ((evt.type() == EventType.KEYPRESS) && focused())) {
            KeyboardEvent k = null;
            if (evt.type() == EventType.KEYPRESS && evt.isKeyboardEvent()) {
                k = (KeyboardEvent) evt;
            }

            // A click (no keyboard event) or only the centre key opens the list. Other keys go to
            // the base handler.
            if ((k == null) || (k.keyCode() == KeyEvent.KEYCODE_DPAD_CENTER)) {
                popupListBox();
            } else {                
                super.defaultEventHandler(evt);
            }            
        }
    }

    /**
     * Shows the options in a modal single-choice dialog. Cancelling or dismissing it leaves
     * m_selectedIndex as it was.
     */
    public void popupListBox() {
        htmlDocument().getFont(m_style.Style().m_textstyle);
       

        // The adapter reads m_textArray directly, so the rows are the current option texts in
        // their stored order.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(WebView.m_context,android.R.layout.simple_spinner_dropdown_item,m_textArray);
         AlertDialog.Builder dialog=  new AlertDialog.Builder(WebView.m_context);            
                dialog.setTitle("请选择");
                // The current selection is pre-checked. A tap only stages the row in m_position,
                // which starts at that selection.
                m_position = m_selectedIndex;
                dialog.setSingleChoiceItems(adapter, m_selectedIndex,                       
                    new DialogInterface.OnClickListener()
                    {
                       
						public void onClick(DialogInterface dialog, int whichButton)
                        {
                            m_position = whichButton;
                           
                        }
                    }
                );
                dialog.setPositiveButton(
                "确定 ", 
                    new DialogInterface.OnClickListener()
                    {
                       
						public void onClick(DialogInterface dialog, int whichButton)
                        {
                           // Confirming commits the staged row and repaints so the box shows the
                           // new text.
                           m_selectedIndex = m_position;	
                           repaint();
                        }
                    }
                );
                dialog.setNegativeButton(
                "取消", 
                    new DialogInterface.OnClickListener()
                    {
                       
						public void onClick(DialogInterface dialog, int whichButton)
                        {
                            dialog.cancel();
                        }
                    }
                );
               
     
               // Buttons can only be fetched after show() has created the dialog. Focusing the
               // positive button lets a D-pad centre press confirm at once.
               AlertDialog alert =dialog.show();
                Button ok = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                ok.setFocusable(true);
                ok.requestFocus();
                
                WindowManager.LayoutParams lp = alert.getWindow().getAttributes();
                // Makes the dialog window 70% opaque so the page stays partly visible behind it.
                lp.alpha = 0.7f;
                alert.getWindow().setAttributes(lp);            
                
         
    }
}
