/*
 * Holds an optional margin length for each of the four sides, with a flag per side marking whether
 * it is set. Add overlays another set of margins onto this one. GetAlign and GetVAlign read
 * automatic margins as an alignment, and GetMargins turns the set lengths into integer margins
 * against a given size. Only the flags decide whether a side counts, so a length stays in its
 * field after its flag is cleared.
 */
package com.valdedex.webcore.css;

import android.graphics.Rect;

import com.valdedex.webcore.platform.IntRect;
import com.valdedex.webcore.platform.IntSize;

public class THcMargins {
    /**
     * Presence flags: a side whose flag is false is ignored by every method here, whatever its
     * length holds.
     */
    public boolean EMarginLeft = false;
    public boolean EMarginRight = false;
    public boolean EMarginTop = false;
    public boolean EMarginBottom = false;
    public THcLength m_left = new THcLength();
    public THcLength m_right = new THcLength();
    public THcLength m_top = new THcLength();
    public THcLength m_bottom = new THcLength();

    public void ShrinkRect(IntRect aRect) {
    }

    public void ShrinkRect(Rect aRect) {

    }

    public void GrowRect(IntRect aRect) {
    }

    public void GrowRect(Rect aRect) {

    }

    /**
     * Copies only the sides set in aMargins and leaves the rest as they are. The length objects
     * are shared by reference, not copied, so a later change to one is seen through both.
     */
    public void Add(THcMargins aMargins) {
        if (aMargins.hasEMarginLeft()) {
            m_left = aMargins.m_left;
            EMarginLeft = true;
        }
        if (aMargins.hasEMarginRight()) {
            m_right = aMargins.m_right;
            EMarginRight = true;
        }
        if (aMargins.hasEMarginTop()) {
            m_top = aMargins.m_top;
            EMarginTop = true;
        }
        if (aMargins.hasEMarginBottom()) {
            m_bottom = aMargins.m_bottom;
            EMarginBottom = true;
        }
    }

    /**
     * An automatic margin on one side pushes the content toward the other side. With both sides
     * automatic the result is centre; with only left automatic it is right; with only right
     * automatic it is left. Only one flag is ever set to true and none is cleared, so aAlign
     * should start out empty. If neither side is automatic, it returns false and leaves aAlign
     * untouched.
     */
    public boolean GetAlign(THcAlign aAlign) {
        boolean left = (hasEMarginLeft() && m_left.m_valuetype == THcLength.ELenVTAuto);
        boolean right = (hasEMarginRight() && m_right.m_valuetype == THcLength.ELenVTAuto);
        if (left && right) {
            aAlign.ECenter = true;
        } else if (left) {
            aAlign.ERight = true;
        } else if (right) {
            aAlign.ELeft = true;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Works the same way as GetAlign, but for the vertical sides: an automatic top alone gives
     * bottom, an automatic bottom alone gives top, and both together give centre.
     */
    public boolean GetVAlign(THcVAlign aVAlign) {
        boolean top = (hasEMarginTop() && m_top.m_valuetype == THcLength.ELenVTAuto);
        boolean bottom = (hasEMarginBottom() && m_bottom.m_valuetype == THcLength.ELenVTAuto);
        if (top && bottom) {
            aVAlign.EVCenter = true;
        } else if (top) {
            aVAlign.EVBottom = true;
        } else if (bottom) {
            aVAlign.EVTop = true;
        } else {
            return false;
        }
        return true;

    }

    /**
     * Left and right are resolved against the width and top and bottom against the height. Sides
     * that are not set stay 0 in the result.
     */
    public TMargins GetMargins(IntSize aSize) {
        TMargins ret = new TMargins();
        if (hasEMarginLeft())
            ret.m_left = m_left.GetRealValue(aSize.m_width, 0);
        if (hasEMarginRight())
            ret.m_right = m_right.GetRealValue(aSize.m_width, 0);
        if (hasEMarginTop())
            ret.m_top = m_top.GetRealValue(aSize.m_height, 0);
        if (hasEMarginBottom())
            ret.m_bottom = m_bottom.GetRealValue(aSize.m_height, 0);
        return ret;
    }

    public boolean hasEMarginLeft() {
        return EMarginLeft;
    }

    public boolean hasEMarginRight() {
        return EMarginRight;
    }

    public boolean hasEMarginTop() {
        return EMarginTop;
    }

    public boolean hasEMarginBottom() {
        return EMarginBottom;
    }

    public boolean IsEmpty() {
        // True only when no side is set; the length values play no part.
        return !(EMarginLeft || EMarginRight || EMarginTop || EMarginBottom);
    }

    /**
     * Clears the flags only, so the old lengths come back into effect if a flag is later set
     * without a new value.
     */
    public void ClearAll() {
        EMarginLeft = false;
        EMarginRight = false;
        EMarginTop = false;
        EMarginBottom = false;
    }

    public void SetAll() {
        EMarginLeft = true;
        EMarginRight = true;
        EMarginTop = true;
        EMarginBottom = true;
    }
}
