/*
 * Four border sides, each with a flag saying whether it is set. Add copies each side the other set
 * flags, by reference, and flags it, leaving unflagged sides alone. ShrinkRect insets an IntRect
 * by the widths of flagged sides only.
 */
package com.valdedex.webcore.css;

import android.graphics.Rect;

import com.valdedex.webcore.platform.IntRect;

public class THcBorders {
	
	public void ShrinkRect(IntRect aRect){
		int r_left = aRect.left();
		int r_right = aRect.right();
		int r_top = aRect.top();
		int r_bottom = aRect.bottom();
		
		if (this.hasEBorderLeft())
		    r_left += this.m_left.m_width;
		if (this.hasEBorderRight())
			r_right -= this.m_right.m_width;
		if (this.hasEBorderTop())
			r_top += this.m_top.m_width;
		if (this.hasEBorderBottom())
			r_bottom -= this.m_bottom.m_width;
		
		aRect.setLeft(r_left);
		aRect.setTop(r_top);
		// Width and height come from the adjusted locals: left 10, right 110, top 0, bottom 50
		// with a flagged left width 2 and right width 3 passes left 12, top 0, width 95, height
		// 50.
		aRect.setWidth(r_right - r_left);
		aRect.setHeight(r_bottom - r_top);
		
	}
	
	public void ShrinkRect(Rect aRect){
	}
	public void Add(final THcBorders aBorders){
		if (aBorders.hasEBorderLeft() ){
			m_left = aBorders.m_left;
		    EBorderLeft = true;
		}
		    
		if (aBorders.hasEBorderRight()){
			m_right = aBorders.m_right;
			EBorderRight = true;
		}
		    
		if (aBorders.hasEBorderTop()){
			m_top = aBorders.m_top;
			EBorderTop = true;
		}
		    
		if (aBorders.hasEBorderBottom()){
			m_bottom = aBorders.m_bottom;
			EBorderBottom = true;
		}
	}

	public THcBorders() {
	}
	
	public boolean hasEBorderLeft(){return EBorderLeft;}
	public boolean hasEBorderRight(){ return EBorderRight; }
	public boolean hasEBorderTop(){ return EBorderTop; }
	public boolean hasEBorderBottom(){ return EBorderBottom; }
	public boolean IsEmpty()
	{
		return (!EBorderLeft) && (!EBorderRight) && (!EBorderTop) && (!EBorderBottom);
	}

    /**
     * Drops the flags only; each side object keeps its width, color and style.
     */
    public void ClearAll(){
    	EBorderLeft = false;
    	EBorderRight = false;
    	EBorderTop = false;
    	EBorderBottom = false;
    }

    public void SetAll(){
    	EBorderLeft = true;
    	EBorderRight = true;
    	EBorderTop = true;
    	EBorderBottom = true;
    }

	public boolean EBorderLeft;		
	public boolean EBorderRight;
	public boolean EBorderTop;
	public boolean EBorderBottom;

	public THcBorder m_left = new THcBorder();
	public THcBorder m_right = new THcBorder();
	public THcBorder m_top = new THcBorder();
	public THcBorder m_bottom = new THcBorder();

	
}
