/*
 * An image element that keeps a source image and an optional focus image, sizes itself by a
 * scaling mode, and paints either the scaled bitmap or an error or loading bitmap supplied by the
 * view. setProperty stores attributes, and a change to "src" or "focus-src" calls
 * HTMLImageLoader.updateFromElement, which reads the values back through getProperty and writes
 * the requested CachedImage objects into m_srcImage and m_focusImage. layout then picks mImage and
 * sizes the frame and content rects, and paint and ontimer work on whatever mImage the last layout
 * chose. For an animated image, paint starts a one-shot timer whose ontimer callback advances the
 * decoder frame, re-arms itself with that frame's delay and repaints.
 */
package com.valdedex.webcore.html;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.valdedex.webcore.dom.Document;
import com.valdedex.webcore.loader.CachedImage;
import com.valdedex.webcore.platform.HcUtils;
import com.valdedex.webcore.platform.IntRect;
import com.valdedex.webcore.platform.IntSize;
import com.valdedex.webcore.platform.MyTimer;
import com.valdedex.webcore.platform.OntimerListener;

public class HTMLImageElement extends HTMLRenderElement implements OntimerListener{
	
	/**
	 * Set from the "focusing" property (any nonzero integer gives true) and returned by
	 * isFocusable.
	 */
	protected boolean EFocusing = false;
	
	// the src image is waiting for be loaded
	protected boolean ESrcImageWait = false;
	// the focus image is waiting for be loaded
	protected boolean EFocusImageWait = false;
	// the src image is load unsuccessfully
	protected boolean ESrcImageErr = false;
	// the focus image is load unsuccessfully
	protected boolean EFocusImageErr = false;
	
	//set true do not reload the image
	protected boolean ECached = false;
	
	
	public boolean hasEFocusing() {
		return EFocusing;
	}
	
	public boolean hasESrcImageWait() {
		return ESrcImageWait;
	}

	public boolean hasEFocusImageWait() {
		return EFocusImageWait;
	}

	public boolean hasESrcImageErr() {
		return ESrcImageErr;
	}

	public boolean hasEFocusImageErr() {
		return EFocusImageErr;
	}

	public boolean hasECached() {
		return ECached;
	}
	
		
	/**
	 * Created in the field initializer, so it exists before the constructor body runs; it writes
	 * the requested images back into this element.
	 */
	private HTMLImageLoader m_imageLoader = new HTMLImageLoader( this );
	
	
	private String m_srcStr;
	private boolean m_animation;
	/**
	 * 0 = none, 1 = width, 2 = height, 3 = auto, mapped from "scaling-mode" in setProperty; layout
	 * and paint both branch on it.
	 */
	private int m_scalingMode;
	/**
	 * Assigned by the loader, which shares its own CachedImage here; m_focusImage instead receives
	 * a clone.
	 */
	public CachedImage m_srcImage;
	public CachedImage m_focusImage;
	
	/**
	 * Image chosen by the last layout call; paint, ontimer and getProperty("error") all read it,
	 * so it stays null until layout has run.
	 */
	private CachedImage mImage;
	
	private String m_focusSrcStr;
	private String m_alt; 
	private String m_usemap;
	
	private MyTimer m_timer;
	
	
	/**
	 * Animation is on by default and the element is a block; the timer calls back into ontimer.
	 */
	public HTMLImageElement(String tagName, Document doc){
		super(tagName,doc); 
		m_typeId = HTMLElementTypeId.EElementTypeImg;
		m_animation = true; 
		m_scalingMode = 0;  
		m_srcImage = null;
		m_focusImage = null;
		mImage = null;
		
		this.setBlock(true);
		m_usemap = null;
		m_timer = new MyTimer(this);
		
	}
	
	
	
	public void layout() {
		
		MeasureStatus ms = htmlDocument().measureStatus();
		
		// Links the map element whose id matches usemap back to this image; the found element is
		// cast to HTMLMapElement without a type check.
		if ( m_usemap != null ) {
			HTMLRenderElement e = (HTMLRenderElement)htmlDocument().getElementById( m_usemap );
			if ( e != null )
				((HTMLMapElement)e).m_imageElement = this;
		}
		
		if(hasEElementStateInFocus()){
			// In focus a clone of the focus image is laid out, or the src image when there is none;
			// otherwise the src image object shared with the loader is used directly.
			mImage = m_focusImage != null ? (CachedImage) m_focusImage.clone() : m_srcImage;
		}
		else{
			mImage = m_srcImage;
		}
		
		if(mImage != null && mImage.image() != null && mImage.loaded()){
			
			// Animated only with more than one GIF frame, animation enabled, a parent that is not
			// faded and a document not in transition; otherwise the element is marked static and
			// paint draws it without starting the timer.
			boolean animated = mImage.gifCount > 1
				&& (m_animation && !parentRenderElement().hasEElementStateFaded()) && (!htmlDocument().hasEHCSInTransition());
			
			// The error flag is cleared only when a loaded bitmap is present; otherwise it keeps
			// its previous value.
			EElementStateError = false;
			
			if (!animated)
				EElementStateStatic = true;
			else
				EElementStateStatic = false;
		}
		
		
		// The parent's content rect bounds the scaled sizes below; it is cloned so the parent's
		// rect is not changed.
		IntRect r = (IntRect) parentRenderElement().contentRect().clone();
		
		if(mImage != null && mImage.image() != null && mImage.loaded()){
			if(m_scalingMode ==1){
				// Width mode shrinks only when the parent is narrower than the image, keeping the
				// aspect ratio: parent width 200 and image 400x300 give 200 x (200*300/400) =
				// 200x150.
				if(r.width() < mImage.getWidth()){
					doLayout(ms, m_style.Style(), new IntSize(r.width(), r.width() * mImage.getHeight() /mImage.image().getWidth()), hasEElementStateError());
					return; 
				}
			}
			else if(m_scalingMode ==2){
				// Height mode likewise: parent height 100 and image 400x300 give (400*100/300) x
				// 100 = 133x100, with integer division.
				if(r.height() < mImage.getHeight()){
					doLayout(ms, m_style.Style(), new IntSize(mImage.getWidth() * r.height() /mImage.getHeight(), r.height()), hasEElementStateError());
					return; 
				}
			}
			else if(m_scalingMode ==3){
				// Auto mode always takes the parent's whole content size; paint later fits the
				// bitmap inside it with a uniform scale.
				doLayout(ms, m_style.Style(), r.size(), hasEElementStateError());
				return; 
			}
		}
		
				
		// Natural image size, or 20x20 when there is no bitmap; the early returns above skip the
		// clipping that follows.
		doLayout(ms, m_style.Style(), (mImage != null  && mImage.image() != null) ? new IntSize(mImage.getWidth(), mImage.getHeight()) : new IntSize(20,20), hasEElementStateError());
		
		IntRect rect = (IntRect) displayRect().clone();
		
		IntRect parentRect = new IntRect();
		// Walks up to the nearest block ancestor and clips the element's display rect to that
		// ancestor's display rect.
		for (  HTMLRenderElement  parent = parentRenderElement(); parent != null; parent = parent.parentRenderElement()) {
			// clip using the first block-flow ancestor
			if (  parent.isBlock() ) {
				parentRect = parent.displayRect();
				break;
			}
		}
		
		rect.intersect(parentRect);
		
		// Frame and content rects take the clipped size, so the painted area never extends past
		// that block ancestor.
		frameRect().setSize(rect.size());
		contentRect().setSize(rect.size());
		
		
	}
	
	
	/**
	 * The style is updated against the document before the superclass recalculation runs.
	 */
	public void recalcStyle(){
		
		HTMLDocument doc = htmlDocument();
		
		m_style.Update(doc);
		
		super.recalcStyle();
	}
	
	
	/**
	 * Nothing is drawn unless the display rect meets the paint rect; then it draws the error
	 * bitmap if loading failed, the scaled image if it is loaded or local, and the loading bitmap
	 * otherwise.
	 */
	public void paint( PaintInfo paintInfo ) {
		

		Canvas gc = paintInfo.gc;
		Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		IntRect rect = (IntRect) displayRect().clone();
		
		if(rect.intersects(paintInfo.rect)){
			if(mImage != null && mImage.errorOccurred()){
				Bitmap b =  htmlDocument().view().m_errorImage;
				if(mImage != null)
					gc.drawBitmap( b, rect.left(), rect.top(), pen);
			}
			else if((mImage != null && !mImage.isLoading() )|| (mImage != null && mImage.inLocal()) )
			{
				if(mImage != null && mImage.image() != null){
					if(!rect.intersects(paintInfo.rect))
						return;	
					Bitmap b =  mImage.image(); 
						if(b == null || mImage.loaded() == false)
							return; 
						// Static images are scaled according to the scaling mode; animated ones
						// are handled in the final else branch.
						if(this.hasEElementStateStatic()){
							if(m_scalingMode == 0){
								// Mode 0 stretches x and y independently to fill the display rect,
								// ignoring the aspect ratio.
								int width = b.getWidth();
								int height = b.getHeight();
								
								Matrix matrix = new Matrix();
							
								float scaleWidth = (float) rect.width() / (width);
								float scaleHeight = (float) rect.height() / (height);
								matrix.postScale(scaleWidth, scaleHeight);
								
								Bitmap bitmap = Bitmap.createBitmap( b, 0, 0, width, height, matrix, true);
								
								gc.drawBitmap( bitmap, rect.left(), rect.top(), pen);
							}
							else if(m_scalingMode == 1){
								// When the rect is narrower than the bitmap, both axes use the
								// width ratio: rect width 200 and bitmap 400x300 give scale 0.5,
								// drawn at 200x150; otherwise the bitmap is stretched to the rect.
								if(rect.width() < b.getWidth()){
								
									int width = b.getWidth();
									int height = b.getHeight();
								
									Matrix matrix = new Matrix();
								
									float scaleWidth = (float) rect.width() / (width);
									float scaleHeight = (float) rect.width() / (width);
									matrix.postScale(scaleWidth, scaleHeight);
								
									Bitmap bitmap = Bitmap.createBitmap( b, 0, 0, width, height, matrix, true);
								
									gc.drawBitmap( bitmap, rect.left(), rect.top(), pen);
								}
								else{
									int width = b.getWidth();
									int height = b.getHeight();
									
									Matrix matrix = new Matrix();
								
									float scaleWidth = (float) rect.width() / (width);
									float scaleHeight = (float) rect.height() / (height);
									matrix.postScale(scaleWidth, scaleHeight);
									
									Bitmap bitmap = Bitmap.createBitmap( b, 0, 0, width, height, matrix, true);
									
									gc.drawBitmap( bitmap, rect.left(), rect.top(), pen);
								}	
							}
							else if(m_scalingMode == 2){
								// Mirror of width mode: a rect shorter than the bitmap gives a
								// uniform height-ratio scale, otherwise the bitmap is stretched to
								// the rect.
								if(rect.height() < b.getHeight()){
								
									int width = b.getWidth();
									int height = b.getHeight();
								
									Matrix matrix = new Matrix();
								
									float scaleWidth = (float) rect.height() / (b.getHeight());
									float scaleHeight = (float) rect.height() / (b.getHeight());
									matrix.postScale(scaleWidth, scaleHeight);
								
									Bitmap bitmap = Bitmap.createBitmap( b, 0, 0, width, height, matrix, true);
								
									gc.drawBitmap( bitmap, rect.left(), rect.top(), pen);
								}
								else{
									int width = b.getWidth();
									int height = b.getHeight();
									
									Matrix matrix = new Matrix();
								
									float scaleWidth = (float) rect.width() / (width);
									float scaleHeight = (float) rect.height() / (height);
									matrix.postScale(scaleWidth, scaleHeight);
									
									Bitmap bitmap = Bitmap.createBitmap( b, 0, 0, width, height, matrix, true);
									
									gc.drawBitmap( bitmap, rect.left(), rect.top(), pen);
								}
								
							}
							else if(m_scalingMode == 3){
								// Auto mode uses the smaller of the two ratios so the whole bitmap
								// fits: rect 200x300 and bitmap 400x300 give 0.5 and 1.0, so scale
								// 0.5 and a 200x150 drawing.
								double dValue1= (double)rect.width() / b.getWidth();
								double dValue2= (double)rect.height() / b.getHeight();
							
								if(dValue1 < dValue2){
									int width = b.getWidth();
									int height = b.getHeight();
								
									Matrix matrix = new Matrix();
								
									float scaleWidth = (float) rect.width() / (b.getWidth());
									float scaleHeight = (float) rect.width() / (b.getWidth());
									matrix.postScale(scaleWidth, scaleHeight);
								
									Bitmap bitmap = Bitmap.createBitmap( b, 0, 0, width, height, matrix, true);
								
									gc.drawBitmap( bitmap, rect.left(), rect.top(), pen);
								}
								else{
									int width = b.getWidth();
									int height = b.getHeight();
								
									Matrix matrix = new Matrix();
								
									float scaleWidth = (float) rect.height() / (b.getHeight());
									float scaleHeight = (float) rect.height() / (b.getHeight());
									matrix.postScale(scaleWidth, scaleHeight);
								
									Bitmap bitmap = Bitmap.createBitmap( b, 0, 0, width, height, matrix, true);
								
									gc.drawBitmap( bitmap, rect.left(), rect.top(), pen);
								}
							}
							
								
						}
						else{
							// Animated frames are stretched to the rect, and the first paint arms
							// a 200 ms one-shot timer; after that, ontimer re-arms it using each
							// frame's delay.
							int width = b.getWidth();
							int height = b.getHeight();
							Matrix matrix = new Matrix();
							float scaleWidth = (float) rect.width() / (width);
						    float scaleHeight = (float) rect.height() / (height);
							matrix.postScale(scaleWidth, scaleHeight);
						
							Bitmap bitmap = Bitmap.createBitmap( b, 0, 0, width, height, matrix, true);
						
							gc.drawBitmap( bitmap, rect.left(), rect.top(), pen);
							if(mImage.gifCount > 0 && !m_timer.isActive())
								m_timer.startOneShot(200);
						}
				
				}
				
			}
			else
			{
				// Shown while the image is still loading.
				Bitmap b =  htmlDocument().view().m_loadingImage;
				if(mImage != null)
					gc.drawBitmap(b, rect.left(), rect.top(), pen);
			}
		}
		

	}
	
	
	
	/**
	 * The superclass gets the first chance at each property; names it and this method do not
	 * handle return false.
	 */
	public boolean setProperty(String n, String v ){
	
		if (  super.setProperty(n, v) ){
		}
		else if ( n.equalsIgnoreCase( "src"))
		{
			m_srcStr = v;
			
			m_imageLoader.updateFromElement();
			
		}
		else if ( n.equalsIgnoreCase( "focusing")){
			int ret = HcUtils.StrToInt(v);
			if(ret != 0){
				EFocusing = true;
			}
			else{
				EFocusing = false;
			}
			
		}
		else if ( n.equalsIgnoreCase( "cache")){
			// Only a case-insensitive "true" enables caching; every other value disables it.
			if(	v.equalsIgnoreCase("true")){
				ECached = true;
			}else{
				ECached = false;
			}
		}  
		else if ( n.equalsIgnoreCase( "usemap")){
			m_usemap = v;
		}          
		else if ( n.equalsIgnoreCase( "onclick")){
			m_onClick = v;
		}
		else if ( n.equalsIgnoreCase( "scaling-mode")){
			// An unrecognized scaling-mode value leaves the current mode unchanged.
			if ( v.equalsIgnoreCase("none") ) {
				m_scalingMode = 0;
			}
			else if ( v.equalsIgnoreCase("width") ) {
				m_scalingMode = 1;
			}
			else if ( v.equalsIgnoreCase("height") ) {
				m_scalingMode = 2;
			}
			else if ( v.equalsIgnoreCase("auto") ) {
				m_scalingMode = 3;
			}
		}
		else if( n.equalsIgnoreCase("focus-src")){
			
			// The old focus image is dropped before the loader requests the new one.
			if( m_focusImage != null ){
				m_focusImage = null;
			}
			
			
			m_focusSrcStr = v;
			
			m_imageLoader.updateFromElement();
		}
		else if ( n.equalsIgnoreCase( "width"))
		{
			
			m_style.SetSingleStyle("width", v);
		}
		else if ( n.equalsIgnoreCase( "height"))
		{
			
			m_style.SetSingleStyle("height", v);
		}
		else if ( n.equalsIgnoreCase( "align"))
		{
			
			m_style.SetSingleStyle("align", v);
		}
		else if ( n.equalsIgnoreCase( "border"))
		{
			// accepted but ignored
		}               
		else if ( n.equalsIgnoreCase( "animation")){
			m_animation = HcUtils.StrToBool( v );
		}
		else if ( n.equalsIgnoreCase( "alt"))
		{
			m_alt = v;
		}
		else if ( n.equalsIgnoreCase( "class"))
		{
			m_style.SetClass(v);
		}     
		else if(n.equalsIgnoreCase("style"))
		{
			m_style.SetStyle(v);
		}
		else if ( n.length() > 6 && n.substring(0, 6).equalsIgnoreCase("style.") ){
			m_style.SetSingleStyle(n.substring(6), v);
		}
		else
			return false;
		
		return true;
	}
	
	/**
	 * Starts from the superclass's value and overrides it for the names handled here; the other
	 * names return the superclass result unchanged.
	 */
	public String getProperty( String n, String def ){
		String str = super.getProperty( n ,def );
		if ( n.equalsIgnoreCase( "src" ) ) {
			str = m_srcStr;
		}
		else if ( n.equalsIgnoreCase( "cache" ) ) {
			if(ECached)
				str = "true";
			else
				str = "false";
		}
		else if ( n.equalsIgnoreCase( "usemap" ) ) {
			str = m_usemap;
		}
		else if ( n.equalsIgnoreCase( "onclick" ) ) {
			str = m_onClick;
		}
		else if ( n.equalsIgnoreCase( "scaling-mode" ) ) {
			if(m_scalingMode == 0){
				str = "none";
			}
			else if(m_scalingMode == 1){
				str = "width";
			}
			else if(m_scalingMode == 2){
				str = "height";
			}
			else if(m_scalingMode == 3){
				str = "auto";
			}
		}
		else if ( n.equalsIgnoreCase( "fullpath" ) ) {
			str = "";
		}
		else if ( n.equalsIgnoreCase( "error" ) ){
			// "0" when the image chosen by the last layout has a bitmap, otherwise "1".
			if(mImage != null && mImage.image() != null)
				str = "0";
			else
				str = "1";
		}
		else if ( n.equalsIgnoreCase( "alt" ) ){
			str = m_alt;
		}
		else if ( n.equalsIgnoreCase( "class"))
		{
			str = m_style.Class();
		}    
		else if (n.length() >= 6 && n.substring(0, 6).equalsIgnoreCase("style.") ){
			m_style.GetSingleStyle(n.substring(6), str);
		}
		return str;
	}
	
	public boolean isFocusable(){
		return hasEFocusing(); 
	}
	
	/**
	 * Stops the animation when this element's document is no longer the view's document or the
	 * element has scrolled out of the view's frame; a later paint of the animated branch restarts
	 * it.
	 */
	public void ontimer(){
		if(!(htmlDocument() == htmlDocument().view().htmlDocument())){
			m_timer.stop();
			return;
		}
		
		IntRect rect = displayRect();
		
		if(!rect.intersects(htmlDocument().view().frameRect())){
			m_timer.stop();
			return;
		}
		
		// Advances the decoder, stores the new frame as the bitmap that paint draws, and schedules
		// the next tick after that frame's delay.
		mImage.m_image = mImage.decode.next();
		int n = mImage.decode.getFrameIndex();
		int delay = mImage.decode.getDelay(n);
		m_timer.startOneShot(delay);
		repaint();
	}

	
}
