/*
 * Collects text style properties, each with a flag that says whether it is set. Styles are merged
 * in two ways: Add lets the incoming style win, and inherit fills only the gaps. FontMatchCode
 * packs the properties that pick a font into one int, and CreateFont builds a platform font and
 * measures its height with an Android Paint. clone makes a shallow copy.
 */
package com.valdedex.webcore.css;

import android.graphics.Paint;

import com.valdedex.webcore.page.WebSettings;
import com.valdedex.webcore.platform.Font;

public class THcTextStyle implements Cloneable {
    public boolean EColor = false;
    public boolean EBackColor = false;
    public boolean ESize = false;
    public boolean EFamily = false;
    public boolean ELineHeight = false;
    public boolean EAlign = false;
    public boolean EBorder = false;
    public boolean EBold = false;
    public boolean EItalics = false;
    public boolean EUnderline = false;
    public boolean ELineThrough = false;

    /**
     * Used in FontMatchCode even when ESize is clear, so it is best kept at 0 while unset.
     */
    public int m_size = 0;
    public int m_family = 0;
    public THcAlign m_align = new THcAlign();
    public THcColor m_color = new THcColor();
    public THcColor m_backcolor = new THcColor();
    public THcLength m_lineheight = new THcLength();
    public THcBorder m_border = new THcBorder();

    public boolean flag;

    public boolean hasEColor() {
        return EColor;
    }

    public boolean hasEBackColor() {
        return EBackColor;
    }

    public boolean hasESize() {
        return ESize;
    }

    public boolean hasEFamily() {
        return EFamily;
    }

    public boolean hasELineHeight() {
        return ELineHeight;
    }

    public boolean hasEAlign() {
        return EAlign;
    }

    public boolean hasEBorder() {
        return EBorder;
    }

    public boolean hasEBold() {
        return EBold;
    }

    public boolean hasEItalics() {
        return EItalics;
    }

    public boolean hasEUnderline() {
        return EUnderline;
    }

    public boolean hasELineThrough() {
        return ELineThrough;
    }

    /**
     * Returns the set line height, resolved against the font height. If none is set, or it
     * resolves to 0, the result is the font height plus 4: a 16-pixel font gives 20.
     */
    public int GetLineHeight(int aFontHeight) {

        if (hasELineHeight()) {
            int ret = m_lineheight.GetRealValue(aFontHeight, aFontHeight);
            if (ret == 0)
                ret = aFontHeight + 4;
            return ret;
        } else {
            return aFontHeight + 4;  // This 4 is line-gap
        }
    }


    /**
     * Underline and line-through always take aStyle's state, even when aStyle is empty. Other
     * properties, bold and italics included, are overwritten only where aStyle sets them, and
     * objects are shared by reference.
     */
    public void Add(THcTextStyle aStyle) {
        if (!aStyle.hasEUnderline())
            EUnderline = false;
        else
            EUnderline = true;
        if (!aStyle.hasELineThrough())
            ELineThrough = false;
        else
            ELineThrough = true;
        if (!aStyle.IsEmpty()) {
            if (aStyle.hasEColor()) {
                m_color = aStyle.m_color;
                EColor = true;
            }
            if (aStyle.hasEBackColor()) {
                m_backcolor = aStyle.m_backcolor;
                EBackColor = true;
            }
            if (aStyle.hasESize()) {
                m_size = aStyle.m_size;
                ESize = true;
            }
            if (aStyle.hasEFamily()) {
                m_family = aStyle.m_family;
                EFamily = true;
            }
            if (aStyle.hasELineHeight()) {
                m_lineheight = aStyle.m_lineheight;
                ELineHeight = true;
            }
            if (aStyle.hasEAlign()) {
                m_align = aStyle.m_align;
                EAlign = true;
            }
            if (aStyle.hasEBorder()) {
                m_border = aStyle.m_border;
                EBorder = true;
            }
            // Bold and italics only ever accumulate here, so merging can turn them on but never
            // off.
            EBold |= aStyle.hasEBold();
            EItalics |= aStyle.hasEItalics();
        }


    }

    /**
     * The opposite of Add: it takes a parent's property only where this style has none of its own,
     * so the child's settings win. For example, if the child has red set and the parent has blue
     * with size 14, the child keeps red and gains size 14. Underline and line-through can only be
     * cleared by inheritance, never set.
     */
    public void inherit(THcTextStyle style) {
        if (!style.hasEUnderline()) {
            EUnderline = false;
        }
        if (!style.hasELineThrough()) {
            ELineThrough = false;
        }
        if (!style.IsEmpty()) {
            if (style.hasEColor() && !hasEColor()) {
                m_color = style.m_color;
                EColor = true;
            }
            if (style.hasEBackColor() && !hasEBackColor()) {
                m_backcolor = style.m_backcolor;
                EBackColor = true;
            }
            if (style.hasESize() && !hasESize()) {
                m_size = style.m_size;
                ESize = true;
            }
            if (style.hasEFamily() && !hasEFamily()) {
                m_family = style.m_family;
                EFamily = true;
            }
            if (style.hasELineHeight() && !hasELineHeight()) {
                m_lineheight = style.m_lineheight;
                ELineHeight = true;
            }
            if (style.hasEAlign() && !hasEAlign()) {
                m_align = style.m_align;
                EAlign = true;
            }
            if (style.hasEBorder() && !hasEBorder()) {
                m_border = style.m_border;
                EBorder = true;
            }
            EBold |= style.hasEBold();
            EItalics |= style.hasEItalics();
        }
    }

    /**
     * Packs the font-defining properties into one key. Family goes into bit 24 and above, only
     * when set; size goes into bit 8 and above; bold sets bit 0 and italics sets bit 1. Family 1,
     * size 12 and bold give (1<<24)|(12<<8)|1 = 16780289. Sizes above 65535 would run into the
     * family bits.
     */
    public int FontMatchCode() {
        int result = 0;
        if (hasEFamily())
            result |= (m_family << 24);
        result |= (m_size << 8);
        if (hasEBold())
            result |= 1;
        if (hasEItalics())
            result |= 2;
        return result;
    }

    /**
     * Uses the default size from the settings when no size is set or the size is not positive.
     */
    public Font CreateFont() {
        int fontSize;
        if (!hasESize() || (m_size <= 0)) {
            fontSize = WebSettings.defaultFontSize();
        } else {
            fontSize = m_size;
        }

        // Bold takes priority, so a style that is both bold and italic gets a bold face with no
        // italic.
        Font font = Font.getFont(hasEBold() ? Font.STYLE_BOLD : hasEItalics() ? Font.STYLE_ITALIC : Font.STYLE_PLAIN, fontSize);

        Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextSize(font.getSize());
        mTextPaint.setTypeface(font.getTypeface());

        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // Ascent is negative in Android font metrics, so descent minus ascent is the full line
        // extent, rounded up to whole pixels.
        int height = (int) Math.ceil(fm.descent - fm.ascent);
        font.setHeight(height);
        return font;
    }

    public boolean IsEmpty() {
        // Underline and line-through count too, so a style holding only one of them is not empty.
        return !(EColor || EBackColor || ESize || EFamily || ELineHeight || EAlign || EBorder || EBold || EItalics || EUnderline || ELineThrough);
    }

    public void ClearAll() {
        EColor = false;
        EBackColor = false;
        ESize = false;
        EFamily = false;
        ELineHeight = false;
        EAlign = false;
        EBorder = false;
        EBold = false;
        EItalics = false;
        EUnderline = false;
        ELineThrough = false;
    }

    /**
     * Object.clone makes a shallow copy, so the color, length, align and border objects are shared
     * between the copy and the original. If the clone fails, a stack trace is printed and null is
     * returned.
     */
    @Override
    public Object clone() {
        THcTextStyle copy = null;
        try {
            copy = (THcTextStyle) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return copy;
    }
}
