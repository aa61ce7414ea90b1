/*
 * Margins already resolved to integers, applied to shrink a rectangle inward.
 */
package com.valdedex.webcore.css;

import com.valdedex.webcore.platform.IntRect;

public class TMargins {
    public int m_left = 0;
    public int m_right = 0;
    public int m_top = 0;
    public int m_bottom = 0;

    /**
     * All four edges are read before any setter runs. The rectangle is then rebuilt from its new
     * left and top plus width and height. If left 10, top 10, right() 110, bottom() 60 and every
     * margin is 5, the result has left 15, top 15, width 90 and height 40.
     */
    public void ShrinkRect(IntRect aRect) {
        int left = aRect.left() + m_left;
        int top = aRect.top() + m_top;
        int right = aRect.right() - m_right;
        int bottom = aRect.bottom() - m_bottom;
        aRect.setLeft(left);
        aRect.setTop(top);
        aRect.setWidth(right - left);
        aRect.setHeight(bottom - top);
    }
}
