/*
 * Holds a set of style values, each paired with a public boolean flag that says whether that value
 * was set. Add merges another style into this one: the nested borders, margins, paddings and text
 * style merge through their own Add, each value the source flags replaces this one's and sets the
 * matching flag, and flags the source lacks stay as they are. ClearAll resets every flag and drops
 * the background image, and IsEmpty is true only when all flags are false and the four nested
 * groups report empty. The background image is the one cache-managed object: Add, ClearAll and
 * SetBackgroundImage pass the old one to removeCacheEntry before dropping it.
 */
package com.valdedex.webcore.css;

import android.graphics.Rect;

import com.valdedex.webcore.loader.Cache;
import com.valdedex.webcore.loader.CachedImage;
import com.valdedex.webcore.platform.IntSize;

public class CHcStyle {
	
	public boolean hasEPosition() {
		return EPosition;
	}
	public boolean hasELeft() {
		return ELeft;
	}
	public boolean hasETop()  {	
		return ETop;
	}

	public boolean hasEWidth() {	
		return EWidth;
	}
	public boolean hasEHeight() {	
		return EHeight;
	}
	public boolean hasEMaxWidth() {	
		return EMaxWidth;
	}
	public boolean hasEBackColor() {	
		return EBackColor;
	}
	public boolean hasEBackImage(){
		return EBackImage;
	}
	public boolean hasECacheBackImage(){  
		return ECacheBackImage;
	}
	public boolean hasEBackPattern() {  
		return EBackPattern;
	}
	public boolean hasEBackPosition()  {
		return EBackPosition;
	}
	public boolean hasEBackRepeatX() {
		return EBackRepeatX;
	}
	public boolean hasEBackRepeatY() {
		return EBackRepeatY;
	}
	public boolean hasECorner() {
		return ECorner;
	}
	public boolean hasEAlign() {
		return EAlign;
	}
	public boolean hasEClearLeft()  {
		return EClearLeft;
	}
	public boolean hasEClearRight() {
		return EClearRight;
	}
	public boolean hasEOverflow() {
		return EOverflow;
	}
	public boolean hasEHidden()  {
		return EHidden;
	}
	public boolean hasEDisplayNone()  {
		return EDisplayNone;
	}
	public boolean hasEFaded() {
		return EFaded;
	}
	public boolean hasEOpacity()  {
		return EOpacity;
	}
	public boolean hasEScale9Grid()  {
		return EScale9Grid;
	}
	public boolean hasEFloatLeft()  {
		return EFloatLeft;
	}
	public boolean hasEScrollColor() {
		return EScrollColor;
	}
	public boolean hasEGradient()  {
		return EGradient;
	}
	public boolean hasEScrollAlpha() {
		return EScrollAlpha;
	}
	
	/**
	 * Each flag records whether its value field was set; a value only counts while its flag is
	 * true, since ClearAll resets the flags but not the values.
	 */
	public boolean EPosition;
	public boolean ELeft;
	public boolean ETop;
	public boolean EWidth;
	public boolean EHeight;
	public boolean EMaxWidth;
	public boolean EBackColor;
	public boolean EBackImage;
	public boolean ECacheBackImage;
	public boolean EBackPattern;
	public boolean EBackPosition;
	public boolean EBackRepeatX;
	public boolean EBackRepeatY;
	public boolean ECorner;
	public boolean EAlign;
	public boolean EClearLeft;
	public boolean EClearRight;
	public boolean EOverflow;
	public boolean EHidden;
	public boolean EDisplayNone;		
	public boolean EFaded;
	public boolean EOpacity;
	public boolean EScale9Grid;
	public boolean EFloatLeft;
	public boolean EGradient;
	public boolean EScrollColor;
	public boolean EScrollAlpha;

	/**
	 * Starts empty: all flags false, opacity and position 0, no image, and fresh nested objects;
	 * m_scale9grid, m_overflow and the scroll fields keep the Java defaults of null and 0.
	 */
	public CHcStyle() {
		EPosition = false;
		ELeft = false;
		ETop = false;
		EWidth = false;
		EHeight = false;
		EMaxWidth = false;
		EBackColor = false;
		EBackImage = false;
		ECacheBackImage = false;
		EBackPattern = false;
		EBackPosition = false;
		EBackRepeatX = false;
		EBackRepeatY = false;
		ECorner = false;
		EAlign = false;
		EClearLeft = false;
		EClearRight = false;
		EOverflow = false;		
		EHidden = false; 
		EDisplayNone = false;
		EFaded = false;
		EOpacity = false;
		EScale9Grid = false;
		EFloatLeft = false;
		EGradient = false;
		EScrollColor = false;
		EScrollAlpha = false;

		m_position = 0;
		m_opacity = 0;
		m_backimage = null;
		m_textstyle = new THcTextStyle();
		m_width = new THcLength();
		m_height = new THcLength();
		m_borders = new THcBorders();
		m_margins = new THcMargins();
		m_gradient = new THcGradient();
		m_corner = new IntSize();
		m_backcolor = new THcColor();
		m_backposition = new THcBackgroundPosition();
		m_left = new THcLength();
		m_top = new THcLength();
		m_align = new THcAlign();
		m_maxwidth = new THcLength();
		m_paddings = new THcMargins();
	}
	

	
	public void Add(CHcStyle aStyle){
		// An empty source changes nothing, not even through the nested merges.
		if (!aStyle.IsEmpty()){
	    	m_borders.Add(aStyle.m_borders);
	    	m_margins.Add(aStyle.m_margins);
	    	m_paddings.Add(aStyle.m_paddings);	    	
	    	m_textstyle.Add(aStyle.m_textstyle);
	    
			// Float-left clears both clear flags first, and the checks that follow can set them
			// again, so a source with float-left and clear-left ends with EFloatLeft and
			// EClearLeft true and EClearRight false.
			if (aStyle.hasEFloatLeft()){
				EClearLeft = false;
				EClearRight = false;
				EFloatLeft = true;
			}
			
			if (aStyle.hasEClearLeft()) 
				EClearLeft = true;
			if (aStyle.hasEClearRight())
				EClearRight = true;
			if (aStyle.hasEBackColor()){
				// Plain assignment shares the source's object instead of copying it; the same
				// holds for every object-valued field below, so later edits to one style's object
				// show in the other.
				m_backcolor = aStyle.m_backcolor;
				EBackColor = true;
			}
			
			// Skipped when both styles already point at the same image, so the image in use is not
			// removed from the cache and adopted again; if the source flags an image but holds
			// null, the current one is released and none is kept.
			if (aStyle.hasEBackImage() && (m_backimage != aStyle.m_backimage))
			{			
				EBackImage = true;
				if (m_backimage != null)
				{
					Cache.cache().removeCacheEntry(m_backimage);
					m_backimage = null;
				}
				if (aStyle.m_backimage != null)
				{
					m_backimage = aStyle.m_backimage;
					// The adopted image gets ref(); this style later hands it to removeCacheEntry
					// when replacing or clearing it.
					m_backimage.ref();
				}
			}
			
			if (aStyle.hasEBackPosition()){
				m_backposition = aStyle.m_backposition;
				EBackPosition = true;
			}
			if (aStyle.hasEBackRepeatX())
				EBackRepeatX = true;
			if (aStyle.hasEBackRepeatY())
				EBackRepeatY = true;
			if (aStyle.hasECorner()){
				m_corner = aStyle.m_corner;
				ECorner = true;
			}
			if (aStyle.hasEPosition()){
				m_position = aStyle.m_position;
				EPosition = true;
			}
			if (aStyle.hasELeft()){
				m_left = aStyle.m_left;
				ELeft = true;
			}
			if (aStyle.hasETop()){
				m_top = aStyle.m_top;
				ETop = true;
			}
			if (aStyle.hasEHeight()){
				m_height = aStyle.m_height;
				EHeight = true;
			}
			if (aStyle.hasEWidth()){
				m_width = aStyle.m_width;
				EWidth = true;
			}
			
			if (aStyle.hasEMaxWidth()){
				m_maxwidth = aStyle.m_maxwidth;
				EMaxWidth = true;
			}
			
			if (aStyle.hasEAlign()){
				m_align = aStyle.m_align;
				EAlign = true;
			}
			
			if (aStyle.hasEOverflow())
			{
				m_overflow = aStyle.m_overflow;
				EOverflow = true;
			}
			
			if (aStyle.hasEOpacity())
			{
				m_opacity = aStyle.m_opacity;
				EOpacity = true;
			}
			
			if (aStyle.hasEScale9Grid())
			{			
				m_scale9grid = aStyle.m_scale9grid;				
				EScale9Grid = true;
			}
		
			if (aStyle.hasEGradient())
			{
				m_gradient = aStyle.m_gradient;
				EGradient = true;
			}

			if (aStyle.hasEScrollColor())
			{			
				m_scrollcolor = aStyle.m_scrollcolor;				
				EScrollColor = true;
			}
	
			if (aStyle.hasEScrollAlpha())
			{			
				m_scrollalpha = aStyle.m_scrollalpha;				
				EScrollAlpha = true;
			}

			// Display-none and hidden are only ever switched on by Add; in this class only
			// ClearAll switches them off.
			if (aStyle.hasEDisplayNone() ) 
				EDisplayNone = true;
			if (aStyle.hasEHidden() ) 
				EHidden = true;
			
		}
	}

	/**
	 * Nested groups reset through their own ClearAll; the plain value fields keep their old
	 * contents while every flag goes false.
	 */
	public void ClearAll() {
		m_textstyle.ClearAll();
		m_borders.ClearAll();
		m_margins.ClearAll();
		m_paddings.ClearAll();
		
		EPosition = false;
		ELeft = false;
		ETop = false;
		EWidth = false;
		EHeight = false;
		EMaxWidth = false;
		EBackColor = false;
		EBackImage = false;
		ECacheBackImage = false;
		EBackPattern = false;
		EBackPosition = false;
		EBackRepeatX = false;
		EBackRepeatY = false;
		ECorner = false;
		EAlign = false;
		EClearLeft = false;
		EClearRight = false;
		EOverflow = false;		
		EHidden = false; 
		EDisplayNone = false;
		EFaded = false;
		EOpacity = false;
		EScale9Grid = false;
		EFloatLeft = false;
		EGradient = false;
		EScrollColor = false;
		EScrollAlpha = false;
		
		if (m_backimage != null){
			Cache.cache().removeCacheEntry(m_backimage);
			m_backimage = null;
		}
	}
	
	
	/**
	 * Checks the four nested groups plus every flag; m_gradient, m_backcolor and the other value
	 * objects are not looked at.
	 */
	public boolean IsEmpty(){
		return    m_textstyle.IsEmpty() && m_borders.IsEmpty() && m_margins.IsEmpty()
			   && m_paddings.IsEmpty()
			   && !EPosition 	   && !ELeft         && !ETop          && !EWidth       
			   && !EHeight       && !EMaxWidth     
			   && !EBackColor    && !EBackImage    && !ECacheBackImage   && !EBackPattern  
			   && !EBackPosition && !EBackRepeatX  && !EBackRepeatY  && !ECorner
			   && !EAlign        && !EClearLeft    && !EClearRight   && !EOverflow
			   && !EHidden       && !EDisplayNone  && !EFaded        
			   && !EOpacity      && !EScale9Grid   && !EFloatLeft    && !EGradient
			   && !EScrollColor  && !EScrollAlpha;
	}	

	public CachedImage BackgroundImage(){ return m_backimage; }
	/**
	 * Requests the new image before removing the old one, then stores it; EBackImage is left
	 * untouched, so IsEmpty and another style's Add see this image only if that flag is set
	 * separately.
	 */
	public void SetBackgroundImage(THcImageLocation aLocation){
		CachedImage image = Cache.cache().requestImage(null,aLocation);
		if ( m_backimage != null ){
			Cache.cache().removeCacheEntry(m_backimage);
			m_backimage = null;
		}
		m_backimage = image;
	}

	/**
	 * As a char this is unsigned 16-bit, 0 to 65535.
	 */
	public char m_opacity;
	public Rect m_scale9grid;
	
	public int m_overflow;
	public int m_scrollcolor;
	public int m_scrollalpha;	
	/**
	 * Private, unlike the other values: change it only through SetBackgroundImage, Add or ClearAll
	 * so cache removal stays paired with it.
	 */
	private CachedImage m_backimage;
	public int m_position;
	
	public THcBorders m_borders;
	public THcMargins m_margins;
	public THcMargins m_paddings;
	public THcLength  m_width;
	public THcLength  m_height;
	public THcTextStyle m_textstyle;
	public THcGradient m_gradient;
	public IntSize  m_corner;
	public THcColor m_backcolor;	
	public THcBackgroundPosition m_backposition;
	public THcLength  m_left;
	public THcLength  m_top;
	public THcAlign m_align;
	public THcLength m_maxwidth;

}
