/*
 * Implements an HTML form input element for an Android page renderer. It stores the attributes
 * given through setProperty, measures and paints each input kind on a Canvas, and reacts to clicks
 * and centre-key presses. Text and password inputs have no widget of their own: they borrow the
 * view's single EditText, which setEditorFocus lays over the element, fills from m_text and, on
 * hiding, reads back into m_text. The type taken from the "type" attribute picks the branch in
 * prepare, layout, paint, reset and defaultEventHandler. setChecked keeps radio inputs that share
 * a name exclusive by walking the document's elements with that name.
 */
package com.valdedex.webcore.html;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.valdedex.webcore.css.CHcStyle;
import com.valdedex.webcore.css.THcSelector;
import com.valdedex.webcore.css.THcTextStyle;
import com.valdedex.webcore.dom.Document;
import com.valdedex.webcore.dom.Element;
import com.valdedex.webcore.dom.Event;
import com.valdedex.webcore.dom.EventType;
import com.valdedex.webcore.dom.KeyboardEvent;
import com.valdedex.webcore.page.WebView;
import com.valdedex.webcore.platform.Font;
import com.valdedex.webcore.platform.HcUtils;
import com.valdedex.webcore.platform.IntRect;
import com.valdedex.webcore.platform.IntSize;

import java.util.ArrayList;

public class HTMLInputElement extends HTMLFormControlElement  {

	/**
	 * Input kinds held in m_type; prepare also adds them to 100 to form the style attribute.
	 */
	public static final int RESET   	=  0;
	public static final int SUBMIT  	=  1;
	public static final int HIDDEN  	=  2;
	public static final int BUTTON  	=  3;
	public static final int PASSWORD    =  4;
	public static final int RADIO   	=  5;
	public static final int CHECKBOX    =  6;
	public static final int TEXT    	=  7;
	public static final int FILE    	=  11;
	
	/**
	 * Defaults to TEXT until a "type" attribute is parsed.
	 */
	private int    m_type = TEXT;
	private boolean  m_checked = false;
	private boolean m_disabled = false;
	private boolean m_readOnly = false;


	/**
	 * Set to 1 by an "input-mode" value of "number" and to 0 by any other value.
	 */
	private int m_inputMode;
	private String m_title;
	private Bitmap m_dirIcon;
	private int m_maxLength;
	/**
	 * Current value: the text for text and password, the label for buttons, and the chosen path
	 * for a file input after each paint.
	 */
	public String m_text;
	
	private WebView m_view;
	/**
	 * Taken from the view, so every input in that view edits through this one widget.
	 */
	private EditText m_edit;
	/**
	 * Created only when a "readonly" attribute is set; it puts m_text back whenever the editor's
	 * text moves away from it.
	 */
	private TextWatcher m_readOnlyWatcher;
	
	public HTMLInputElement(String tagName, Document doc, HTMLFormElement tform) {
		super(tagName, doc, tform);
		m_typeId = HTMLElementTypeId.EElementTypeInput;
		m_inputMode = 0;
		m_dirIcon = null;
		m_text = new String();
		m_view =htmlDocument().view();
		
		m_edit=m_view.m_edit;
	}

	
	/**
	 * Gives the base class the first chance; only names it rejects are matched here, without
	 * regard to case, and the result tells the caller whether any branch took the name.
	 */
	public boolean setProperty(String propertyName, String value) {
		boolean handled = false;
		if (super.setProperty(propertyName, value)) {
			handled = true;
		} else if (propertyName.equalsIgnoreCase("type")) {
			int type = 0;
			type = HTMLParser.ParseInputType(value, type);
			m_type = type;
			handled = true;
		} else if (propertyName.equalsIgnoreCase("checked")) {
			setChecked(value.equalsIgnoreCase("checked") ? HcUtils.StrToBool(value) : true);
			handled = true;
		} else if (propertyName.equalsIgnoreCase("onclick")) {
			m_onClick = value;
			handled = true;
		} else if (propertyName.equalsIgnoreCase("onchange")) {
			m_onChange = value;
			handled = true;
		} else if (propertyName.equalsIgnoreCase("value")) {
			m_text = value;
			handled = true;
		} else if (propertyName.equalsIgnoreCase("disabled"))	{
			if (HcUtils.StrToBool(value)) {
				m_disabled = true;
			} else
				m_disabled = false;
			handled = true;
		} else if (propertyName.equalsIgnoreCase("readonly")) {
			m_readOnly = HcUtils.StrToBool(value);
			// Watches the shared editor only while this input has it open (setEditorFocus).
			m_readOnlyWatcher = new TextWatcher() {
	        	@Override
	        	public void onTextChanged(CharSequence s, int start,
	        			int before, int count) {
	        		if(!s.toString().equals(m_text))
	        			m_edit.setText(m_text);            
	        	}        
	        @Override   
	        public void beforeTextChanged(CharSequence s, int start,   
	                int count, int after) {   
	        }   
	        @Override   
	        public void afterTextChanged(Editable s) {   
	        }    
		};
			handled = true;

		} else if (propertyName.equalsIgnoreCase("title")) {
			m_title = value;
			handled = true;
		} else if (propertyName.equalsIgnoreCase("input-mode")) {
			if (value.equalsIgnoreCase("number")) {
				m_inputMode = 1;
			} else {
				m_inputMode = 0;
			}
			handled = true;
		} else if (propertyName.equalsIgnoreCase("max-length")) {
			m_maxLength = HcUtils.StrToInt(value);
			// A limit of zero or less leaves the editor's filters alone here; setEditorFocus
			// applies the limit again each time this input opens the editor.
			if (m_edit != null && m_maxLength > 0) {
				InputFilter[] filters = new InputFilter[] { 
						new InputFilter.LengthFilter(m_maxLength) 
						};   
				m_edit.setFilters(filters);			
			}
			handled = true;
		} else if (propertyName.equalsIgnoreCase("class")) {
			m_style.SetClass(value);
			handled = true;
		} else if (propertyName.equalsIgnoreCase("style")) {
			m_style.SetStyle(value);
			handled = true;
		} else if (propertyName.length()>6 && 
				propertyName.substring(0, 6).equalsIgnoreCase("style.")){
			m_style.SetSingleStyle(propertyName.substring(6), value);
			handled = true;
		} else {
			handled = false;
		}
		return handled;
	}

	/**
	 * Starts from the base class value, which is returned as is for any name not matched below.
	 */
	public String getProperty(String name,String s) {
		String p="";
		p = super.getProperty(name,s);
		if (name.equalsIgnoreCase("value")) {
			p = m_text;
		} else if(name.equalsIgnoreCase("onclick")) {
			p = m_onClick;
		} else if(name.equalsIgnoreCase("onchange")) {
			p = m_onChange;
		} else if(name.equalsIgnoreCase("buf-size")) {
			if (htmlDocument().view() != null) {
				p = String.format("%d", (int) m_edit.getTextSize());
			} else {
				p = String.format("%d", m_text.length());
			}
		} else if(name.equalsIgnoreCase("checked")) {
			if(isChecked())
				p = "1";
			else
				p = "0";
		} else if (name.equalsIgnoreCase("type")) {
			// Reverses the type constants to their attribute names; any other value gives an empty
			// string.
			switch(m_type){
			case RESET 	: p = "reset";
			break;
			case SUBMIT : p = "submit";
			break;
			case HIDDEN	: p = "hidden";
			break;
			case BUTTON	: p = "button";
			break;
			case PASSWORD   : p = "password";
			break;
			case RADIO  : p = "radio";
			break;
			case CHECKBOX   : p = "checkbox";
			break;
			case TEXT   : p = "text";
			break;
			case FILE	: p = "file";
			break;
			default: p = "";
			}
		} else if (name.equalsIgnoreCase("class")) {
			p = m_style.Class();
		} else if (name.length() > 6 && name.substring(0, 6).equalsIgnoreCase("style.")){
			m_style.GetSingleStyle(name.substring(6), p);
		}
		return p;
	}

	/**
	 * Password shares the text attribute 107 and submit shares the button attribute 103; other
	 * kinds get 100 plus their type, so a radio gets 105.
	 */
	public void prepare() {
		super.prepare();
		m_style.SetTag(this.tagName());
		if(m_type == PASSWORD){
			m_style.SetAttribute(107);
		}else if(m_type == SUBMIT){
			m_style.SetAttribute(103);
		}else{
			m_style.SetAttribute(100 + m_type);
		}

	}

	public boolean isChecked() {
		return m_checked;
	}
	
	public boolean isDisabled() {
		return m_disabled;
	}
	
	public boolean isReadOnly() {
		return m_readOnly;
	}
	
	public int inputType() {
		return m_type;
	}

	/**
	 * Checking walks all elements with this input's name and clears every other radio among them,
	 * then checks this one; checking an already checked input and unchecking do no walk.
	 */
	public void setChecked(boolean isChecked) {
		if(isChecked && !isChecked()){
			// The document's shared list is filled by getElementsByName and cleared after the loop
			// so the next caller starts empty.
			ArrayList<Element> nodeList = htmlDocument().ElementList;
			document().getElementsByName(name(), nodeList);
			int length = nodeList.size();
			for (int i=0; i<length; i++){
				if((nodeList.get(i).isHTMLElement() ) && (((HTMLElement)nodeList.get(i)).typeId() == HTMLElementTypeId.EElementTypeInput)){
					HTMLInputElement inputItem = (HTMLInputElement)nodeList.get(i);
					if((inputItem.m_type == RADIO)&&(inputItem != this)){
						inputItem.m_checked = false;
					}
				}
			}
			nodeList.clear();
			m_checked = true;
		} else if(!isChecked){
			m_checked = false;
		}
	}

	/**
	 * Disabled and hidden inputs can't take focus.
	 */
	public boolean isFocusable() {
		return !isDisabled() && (m_type != HIDDEN);
	}
	
	/**
	 * Losing focus also closes the shared editor if this input had it open.
	 */
	public void setFocus(boolean isFocused) {
        super.setFocus(isFocused);
        if (!isFocused)
            setEditorFocus(false);
    }

	/**
	 * The editor counts as open only when it has focus and is visible.
	 */
	public boolean editorFocused() {
		return m_edit.isFocused()&&m_edit.getVisibility()== View.VISIBLE;
	}

	public void setEditorFocus(boolean isFocused){
		   // Nothing is done when the editor is already in the asked state, so repeated calls
		   // don't reset its text or listeners.
		   if(isFocused==editorFocused());
			
		else{	
			if(isFocused){
				// The editor takes this input's font and size so its text matches what
				// drawTextEditor paints.
				m_edit.setTypeface(htmlDocument().getFont(m_style.Style().m_textstyle).iTypeface);
			    m_edit.setTextSize(htmlDocument().getFont(m_style.Style().m_textstyle).getSize());
			    // The filter is set again on each focus, or cleared for an input with no limit,
			    // because another input may have left its own limit on the shared editor.
			    if(m_maxLength>0)
			    {
				  InputFilter[] filters = new InputFilter[] {
					  new InputFilter.LengthFilter(m_maxLength)
					  };
				  m_edit.setFilters(filters);
			    }
			    else
				  m_edit.setFilters(new InputFilter[0]);
				 setEditorText(m_text);
				 // The read-only watcher is attached only while this input owns the editor and is
				 // removed again when it closes.
				 if(m_readOnly)
					 m_edit.addTextChangedListener(m_readOnlyWatcher);
				  Rect rect = new Rect(displayRect().left(), displayRect().top(),
						  displayRect().right(), displayRect().bottom());
				  
			      // The editor is laid a few pixels past the display rect; for a rect from (10,20)
			      // to (110,40) it spans (7,17) to (113,44).
			      m_edit.layout(rect.left - 3, rect.top - 3, rect.right + 3, rect.bottom + 4); 
				  m_edit.setVisibility(View.VISIBLE);
				  m_edit.setFocusable(true);
				  m_edit.setFocusableInTouchMode(true);
				  m_edit.requestFocus();
				  ((InputMethodManager)WebView.m_context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(m_edit,0);
				  m_edit.setSaveEnabled(true);
			}
		
			else{
				// Only text and password inputs copy the edited text back before the editor is
				// hidden.
				if(m_type==TEXT||m_type==PASSWORD)
				    m_text=m_edit.getText().toString();					
				m_edit.setVisibility(View.INVISIBLE);
				m_edit.removeTextChangedListener(m_readOnlyWatcher);
			
			}
		}
	}
	
	public void setEditorText(String text){
		m_edit.setText(m_text); 
	}
	
	public void offset(int xOffset, int yOffset, boolean infact) {
		super.offset(xOffset, yOffset, infact);
		
	}

	/**
	 * Sets this element as the current one in the shared measure status, then measures by type;
	 * hidden inputs are not measured.
	 */
	public void layout() {
		MeasureStatus status = htmlDocument().measureStatus();

		status.SetCurrent(this);
		if(m_type == TEXT || m_type == PASSWORD){
			measureTextEditor(status);
		}else if(m_type == CHECKBOX){
			measureCheckBox(status);
		}else if(m_type == RADIO){
			measureRadio(status);
		}else if(m_type == BUTTON || m_type == SUBMIT || m_type == RESET){
			measureButton(status);
		}else if(m_type == FILE){
			measureFileScan(status);
		}
			status.SetCurrent(this);
	}

	/**
	 * Draws only when the display rect meets the area being painted, and draws the focus mark
	 * after the control so it sits on top.
	 */
	public void paint(PaintInfo paintInfo){
		Canvas gc = paintInfo.gc;
		if(displayRect().intersects(paintInfo.rect)){
		if(m_type == TEXT || m_type == PASSWORD){
			drawTextEditor(gc);
		}else if(m_type == CHECKBOX){
			drawCheckBox(gc);
		}else if(m_type == RADIO){
			drawRadio(gc);
		}else if(m_type == BUTTON || m_type == SUBMIT || m_type == RESET){
			drawButton(gc);
		}else if(m_type == FILE){
			drawFileButton(gc);
		}
		if (focused()) {
			drawFocus(paintInfo);
		}
		}
	}
	
	public void measureTextEditor(MeasureStatus status){
		Font font=htmlDocument().getFont(m_style.Style().m_textstyle);
		// Width is at most 60 and no wider than the parent; with a 40-wide parent and a 16-pixel
		// font the size is 40 by 22.
		IntSize htiSize = new IntSize(min(60, parentRenderElement().displayRect().width()), font.getHeight() + 6);
		doLayout(status, m_style.Style(), htiSize, false);
	}

	public void measureCheckBox(MeasureStatus status){
		// Checkbox and radio are squares one base font size wide.
		int n = HTMLHelper.htmlHelper().BaseFontSize(0);
		IntSize htiSize = new IntSize(n, n);
		doLayout(status, m_style.Style(), htiSize, false);
	}

	public void measureRadio(MeasureStatus status){
		int n = HTMLHelper.htmlHelper().BaseFontSize(0);
		IntSize htiSize = new IntSize(n, n);
		doLayout(status, m_style.Style(), htiSize, false);
	}

	public void measureButton(MeasureStatus status)
	{	
		IntSize btiSize=new IntSize();
		Font font=htmlDocument().getFont(m_style.Style().m_textstyle);
		btiSize = HcUtils.GetTextDimensionsInPixels(font, m_text);
		// For 30 by 14 text and a base font size of 16 the button is max(30, 48) = 48 wide and
		// max(22, 15) = 22 high.
		doLayout(status, m_style.Style(), new IntSize(max(btiSize.m_width, HTMLHelper.htmlHelper().BaseFontSize(0)*3), max(btiSize.m_height+8, 15)), false);

	}

	public void measureFileScan(MeasureStatus status){
		Font font=htmlDocument().getFont(m_style.Style().m_textstyle);
		// Ten font heights wide and one font height plus 6 high, so a 16-pixel font gives 160 by
		// 22.
		IntSize htiSize = new IntSize(font.getHeight()*10, font.getHeight() + 6);
		doLayout(status, m_style.Style(), htiSize, false);
	}

	public int min (int a,int b) {
		return a < b ? a : b;
	}
	
	public int max (int a,int b) {
		return a > b ? a : b;
	}

	/**
	 * The own style is updated from the document before the base class recalculation runs.
	 */
	public void recalcStyle(){

		HTMLDocument doc = htmlDocument();
		m_style.Update(doc);
		super.recalcStyle();
	}

	public void drawTextEditor(Canvas gc){
		
		IntRect rect = (IntRect) displayRect().clone();		
		HcUtils.DrawBackgroundAndBorders(htmlDocument(),gc, rect, m_style.Style());

		Paint mTextPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		Rect _rect = new Rect(rect.left(), rect.top(), rect.right(), rect.bottom());  
		
		// A clone of the text style is read, so the element's style is not changed while drawing.
		THcTextStyle htc=(THcTextStyle)m_style.Style().m_textstyle.clone();

		if(htc.hasEColor()){
			int color = htc.m_color.Rgb();		
			mTextPaint.setColor(color);
		}
		else
			mTextPaint.setColor(Color.BLACK);
		
		if(htc.hasEBackColor()){
			mTextPaint.setAlpha(255);
			Paint backPaint = new Paint();
			backPaint.setColor(htc.m_backcolor.Rgb());
			gc.drawRect(_rect, backPaint);
		}
		else{
			gc.drawColor(Color.TRANSPARENT);
		}
		
		// The baseline sits a third of the height above the bottom; a 30-pixel box puts it 10
		// pixels up.
		int offsetY = _rect.height()/3;
		mTextPaint.setTextSize(htmlDocument().getFont(m_style.Style().m_textstyle).getSize());
		if(m_text != null){
			// Clipping keeps long text inside the box, and restore removes the clip for later
			// drawing.
			gc.save();
		gc.clipRect(_rect);
		// A password is drawn as one star a character.
		gc.drawText(m_type == PASSWORD ? m_text.replaceAll(".", "*") : m_text, _rect.left, _rect.bottom-offsetY,mTextPaint);
		gc.restore();
		}

	}

	public void drawCheckBox(Canvas gc){
		IntRect rect = (IntRect) displayRect().clone();	
		HcUtils.DrawBackgroundAndBorders(htmlDocument(),gc, rect, m_style.Style());
		    if (isChecked()) {
			Bitmap image = m_view.mcheckBox;
			int width = image.getWidth();
			int height = image.getHeight();
		    Matrix matrix = new Matrix();
		    // The check image is scaled on each paint to fill the display rect exactly.
		    float xScale = (float)rect.width()/(float)width;
            float yScale = (float)rect.height()/(float)height; 
		    matrix.postScale(xScale,yScale);
		    Bitmap dstbmp = Bitmap.createBitmap(image,0,0,width,height,matrix,true);
		    Paint mPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
			gc.drawBitmap(dstbmp, rect.left(), rect.top(), mPaint);
		    }
	}

	public void drawRadio(Canvas gc){
		IntRect rect = (IntRect) displayRect().clone();
		Rect rect1 = new Rect(rect.left(), rect.top(), rect.right(), rect.bottom());
		RectF oval1 = new RectF(rect1);
		Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(m_style.Style().m_textstyle.m_color.Rgb());
		mPaint.setStyle(Paint.Style.STROKE);
		gc.drawOval(oval1, mPaint);
		// The checked dot is the rect shrunk by 3 when the element is under 20 wide, otherwise by
		// 5, and filled with the text colour.
		if (isChecked()) {
			if(width() < 20)
				rect.Shrink(3, 3);
			else{
				rect.Shrink(5, 5);
			}
		Rect rect2 = new Rect(rect.left(),rect.top(),rect.right(),rect.bottom());
		RectF oval2 = new RectF(rect2);
		mPaint.setColor(m_style.Style().m_textstyle.m_color.Rgb());
		mPaint.setStyle(Paint.Style.FILL);
		gc.drawOval(oval2, mPaint);
	}
	}

	public void drawButton(Canvas gc)
	{
		IntRect rect = (IntRect) displayRect().clone();		
		HcUtils.DrawBackgroundAndBorders(htmlDocument(),gc, rect, m_style.Style());

		Paint mPaint=new Paint(Paint.ANTI_ALIAS_FLAG);		
		// In the pressed state a second style, looked up with the down state, is drawn inside that
		// style's margins.
		if(hasEElementStateDown()){
			CHcStyle fstyle = htmlDocument().getStyle(tagName(), m_style.Class(), THcSelector.EFCDown, m_style.Attribute());
			IntRect rect2 = (IntRect) rect.clone();
			fstyle.m_margins.GetMargins(rect2.size()).ShrinkRect(rect2);
			HcUtils.DrawBackgroundAndBorders(htmlDocument(),gc, rect2, fstyle);
		}
		Font font=htmlDocument().getFont(m_style.Style().m_textstyle);
		mPaint.setTextSize(font.getSize());
		mPaint.setTypeface(font.getTypeface());
		THcTextStyle htc=(THcTextStyle)m_style.Style().m_textstyle.clone();
		if(htc.hasEColor()){
			int color = htc.m_color.Rgb();		
			mPaint.setColor(color);
		}
		else
			mPaint.setColor(Color.BLACK);
		
		if(htc.hasEBackColor()){
			mPaint.setAlpha(255);
			Paint backPaint = new Paint();
			backPaint.setColor(htc.m_backcolor.Rgb());
			gc.drawRect(rect.left(), rect.top(), rect.right(), rect.bottom(), backPaint);
		}
		else{
			gc.drawColor(Color.TRANSPARENT);
		}
		gc.drawColor(Color.TRANSPARENT);
		int length = (int)mPaint.measureText(m_text);

        Rect _rect = new Rect(rect.left(), rect.top(), rect.right(), rect.bottom()); 
		// Centres the label; a 100-wide button with 40-wide text starts it 30 from the left.
		int offSetX = (rect.width() - length)/2;
		int offSetY = rect.height()/3;
		if(m_text != null){
		gc.drawText(m_text, rect.left()+offSetX, _rect.bottom-offSetY,mPaint);
		}
	}
		
	public void drawFileButton(Canvas gc){
		IntRect rect = (IntRect) displayRect().clone();		
		HcUtils.DrawBackgroundAndBorders(htmlDocument(),gc, rect, m_style.Style()); 
		Paint mPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(m_style.Style().m_textstyle.m_color.Rgb());		
		Paint rPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		rPaint.setColor(Color.WHITE);
		// The shown path comes from the view on every paint and replaces m_text.
		String strPath = m_view.getUpLoadFilePath();
		m_text = strPath;

		if(m_text.length()!=0){
			Font font=htmlDocument().getFont(m_style.Style().m_textstyle);
		rPaint.setColor(Color.BLACK);
		rPaint.setTypeface(font.getTypeface());
		rPaint.setTextSize(font.getSize());
		
		// The path is clipped to the rect less 10 pixels on the right.
		IntRect rect2 = new IntRect(rect.topLeft(), new IntSize(rect.width() - 10, rect.height()));
        Rect _rect = new Rect(rect2.left(), rect2.top(), rect2.right(), rect2.bottom()); 
		rect2.Shrink(2, 2);
		gc.save();
		gc.clipRect(_rect);
		int textHeight = rect.height()/3;
		gc.drawText(m_text, _rect.left, _rect.bottom-textHeight, rPaint);
		gc.restore();
		}

		String strBrowse = "浏览";
		
		IntRect rect1 = (IntRect)rect.clone();
		Paint mPaint1=new Paint(Paint.ANTI_ALIAS_FLAG);
		// The label is measured and drawn with default paints, so its size does not follow the
		// element's font.
		int length = (int)Math.abs(mPaint1.measureText(strBrowse));		
		rect1.Shrink(1,1);

        int right = rect1.right();
		// The label box is placed at the right edge of the rect shrunk by 1, as wide as the label
		// plus 10.
		int left = right - length - 10;
		rect1.setLeft(left);
		rect1.setWidth(right-rect1.left());
		
		// Fills the label box with a vertical grey gradient, lighter at the top.
		Shader mLinearGradient= new LinearGradient(rect1.left(), rect1.top(),rect1.left(),rect1.bottom(),0xFFF4F4F4, 0xFFD5D5D5, Shader.TileMode.REPEAT);        
	    mPaint1.setStyle(Paint.Style.FILL);
		mPaint1.setShader(mLinearGradient);		
		gc.drawRect(rect1.left(),rect1.top(),rect1.right(),rect1.bottom(),mPaint1);

		int offSetX = (rect1.width() - length)/2;
		int offSetY = rect1.height()/3;
		Paint Paintbutton=new Paint(Paint.ANTI_ALIAS_FLAG);
				
		gc.drawText(strBrowse, rect1.left()+offSetX,rect1.bottom()-offSetY,Paintbutton);
	}
	
	/**
	 * File inputs keep their value; text and password are emptied and the editor updated; checkbox
	 * and radio are unchecked.
	 */
	public void reset() {
		if (m_type == FILE) {
			;
		} else if (m_type == TEXT || m_type == PASSWORD) {
			m_text = "";
			setEditorText(m_text);
		} else if (m_type == CHECKBOX || m_type == RADIO) {
			m_checked = false;
		}
	}
	
	public void defaultEventHandler(Event evt) {

		// Text and password inputs open the editor on a click, or on a key press while focused,
		// and stop the event there.
		if (m_type == TEXT || m_type == PASSWORD) {
			if (evt.type() == EventType.CLICK || (evt.type() == EventType.KEYPRESS && focused())) {
				setEditorFocus(true);
				evt.setDefaultHandled();
			}
		} else {
			// For other kinds a non-click event goes on only when it is a key press of the centre
			// key.
			if (evt.type() != EventType.CLICK) {
				KeyboardEvent keyEvent = null;
				if (evt.type() == EventType.KEYPRESS && evt.isKeyboardEvent()) {
					keyEvent = (KeyboardEvent) evt;
				}
				// only a press of the centre key activates the control
				if (keyEvent == null || keyEvent.keyCode() != KeyEvent.KEYCODE_DPAD_CENTER) {
					return;
				}
			}
				if (m_type == CHECKBOX) {
					if (m_checked) {
						m_checked = false;
					} else {
						m_checked = true;
					}
					repaint();
				} else if (m_type == RADIO) {
					// A radio that is already checked is left as it is, so clicking it again never
					// unchecks it.
					if (!isChecked()) {
						setChecked(true);
						evt.setDefaultHandled();
						document().view().repaint();
					}
				} else if (m_type == BUTTON) {
					// A button with an onclick value hands it to the loader as a URL.
					if (m_onClick.length() != 0) {
						document().view().loader().urlSelected(m_onClick);			
						}
				} else if (m_type == SUBMIT) {
					// A button outside any form has nothing to submit or reset.
					if (form() != null)
						form().prepareSubmit();
					evt.setDefaultHandled();
				} else if (m_type == RESET) {
					if (form() != null)
						form().reset();
					evt.setDefaultHandled();
				} else if (m_type == FILE) {				
					// The client is asked to choose a file before any onclick value is loaded.
					m_view.client().checkFile();
					if (m_onClick.length()!= 0) {
						document().view().loader().urlSelected(m_onClick);
					}
				}
				// Every kind that reaches here, handled or not, then runs the base class handler.
				super.defaultEventHandler(evt);
		}
	}

	/**
	 * Detaching hides the shared editor so it does not stay on screen over a removed control. Only
	 * the focused input can have it open; any other would take that input's text.
	 */
	public void detach(){
		if (m_edit != null && focused()) {
			setEditorFocus(false);
		}
	}

}
