/*
 * Implements a form textarea that keeps its value in m_text, reserves a box sized by its row
 * count, and paints that value word-wrapped straight onto the canvas. Editing happens in the
 * view's single shared EditText. A click calls setEditorFocus(true), which loads m_text into the
 * editor and lays it over the element's display rect. Losing focus or detaching closes it through
 * destroyEmbed, which copies the editor text back into m_text and hides it. While this element is
 * the helper's edit node, value writes also load the editor, and value reads come from it.
 */
package com.valdedex.webcore.html;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.valdedex.webcore.css.THcColor;
import com.valdedex.webcore.css.THcTextStyle;
import com.valdedex.webcore.dom.Document;
import com.valdedex.webcore.dom.Event;
import com.valdedex.webcore.dom.EventType;
import com.valdedex.webcore.dom.KeyboardEvent;
import com.valdedex.webcore.dom.MouseEvent;
import com.valdedex.webcore.page.WebView;
import com.valdedex.webcore.platform.Font;
import com.valdedex.webcore.platform.HcUtils;
import com.valdedex.webcore.platform.IntRect;
import com.valdedex.webcore.platform.IntSize;

import java.util.ArrayList;

public class HTMLTextAreaElement extends HTMLFormControlElement {
	/**
	 * Points to the view's existing editor rather than a new one, so every textarea of a view
	 * works through the same widget.
	 */
	public EditText m_edit;
	private boolean EDisabled = false;
	private boolean EDrawLines = false;
	private boolean EReadOnly = false;
	private boolean EDirectFocus = false;

	/**
	 * The value while the editor is closed; paint wraps this string, and destroyEmbed refreshes it
	 * from the editor.
	 */
	private String m_text = "";
	private int m_rows;
	private String m_title;
	private THcColor m_lineColor;
	/**
	 * Extra pixels between editor lines, passed to setLineSpacing with multiplier 1 when the
	 * editor opens.
	 */
	private final int mLineSpacing = 4;
	private TextWatcher m_readOnlyWatcher;

	public HTMLTextAreaElement(String aTagName, Document aOwnerDocument,
			HTMLFormElement form) {
		super(aTagName, aOwnerDocument, form);
		m_typeId = HTMLElementTypeId.EElementTypeTextArea;
		m_rows = 3;
		m_lineColor = new THcColor();
		m_lineColor.m_rgb = 0xF7CB94;

		m_edit = htmlDocument().view().m_edit;
	}

	@Override
	public void layout() {
		MeasureStatus status = htmlDocument().measureStatus();
		status.SetCurrent(this);
		Font font = htmlDocument().getFont(m_style.Style().m_textstyle);

		// Width is a fixed 80 pixels, cut to the parent's content width minus 3 when that is
		// narrower; a 60-pixel parent gives 57.
		int w = 80;
		if (w > parentRenderElement().contentRect().width() - 3)
			w = parentRenderElement().contentRect().width() - 3;
		// Height covers m_rows text lines plus 8 pixels; a 16-pixel font with 3 rows gives 56.
		int h = HtmlCtlUtils.HeightInPixels(font) * m_rows + 8;
		doLayout(status, m_style.Style(), new IntSize(w, h), false);
	}

	@Override
	public void recalcStyle() {
		HTMLDocument doc = htmlDocument();
		m_style.Update(doc);

		super.recalcStyle();
	}

	/**
	 * Returns the length of the longest prefix whose measured width is strictly below
	 * aWidthInPixels, or 0 when none is, removing one character at a time from the end. For
	 * example, a string measuring 120 with width 100 loses characters until it measures under 100.
	 */
	public int TextCount(Font aFont, String aText, int aWidthInPixels) {
		int length = aText.length();
		int textWidth = 0;
		Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setTextSize(aFont.getSize());
		mTextPaint.setTypeface(aFont.getTypeface());
		while (length > 0) {
			textWidth = (int) Math.abs(mTextPaint.measureText(aText.substring(
					0, length)));
			if (textWidth < aWidthInPixels)
				break;
			length--;
		}
		return length;
	}

	/**
	 * Only ASCII letters and digits count as word characters; spaces, punctuation and non-Latin
	 * letters are all places where WrapText may break.
	 */
	public boolean IS_ASCII(char ch) {
		return ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9'));
	}

	/**
	 * Splits aSource into CTextLine spans of start and length, appended to aWrappedArray; the
	 * first span is measured against aFirstLineWidth and the rest against aOtherLineWidth. When a
	 * cut would fall between two word characters, the span is shortened to end just after the last
	 * non-word character in it. For "hello world" where "hello wo" fits, the cut moves back past
	 * the space, giving "hello " and then "world". Empty input adds nothing.
	 */
	public void WrapText(String aSource, int aFirstLineWidth,
			int aOtherLineWidth, Font aFont, ArrayList<CTextLine> aWrappedArray) {
		char ch;
		int startpos = 0;
		int total = aSource.length();
		int i;
		int pos;

		if (total == 0)
			return;

		int length = 0;
		// A first-line width of 0 leaves length 0, so an empty first span is added and all text
		// goes to later lines.
		if (aFirstLineWidth != 0)
			length = TextCount(aFont, aSource, aFirstLineWidth);
		if ((0 < length) && (length < total)) {
			ch = aSource.charAt(length);
			if (IS_ASCII(ch)) {
				ch = aSource.charAt(length - 1);
				if (IS_ASCII(ch)) {
					for (i = length - 2; i >= 0; i--) {
						ch = aSource.charAt(i);
						if (!IS_ASCII(ch))
							break;
					}
					// Only a separator after index 0 moves the cut; otherwise the measured length
					// stands.
					if (i > 0)
						length = i + 1;
				}
			}
		}

		aWrappedArray.add(new CTextLine(aSource, startpos, length));
		if (length == total) {
			return;
		}

		pos = startpos + length;
		do {
			length = TextCount(aFont, aSource.substring(pos), aOtherLineWidth);
			// Forcing at least one character makes pos advance on each pass, so the loop ends even
			// when one character is wider than the line.
			if (length == 0)
				length = 1;
			if (pos + length < total) {
				ch = aSource.charAt(pos + length);
				if (IS_ASCII(ch)) {
					ch = aSource.charAt(pos + length - 1);
					if (IS_ASCII(ch)) {
						for (i = pos + length - 2; i >= pos; i--) {
							ch = aSource.charAt(i);
							if (!IS_ASCII(ch))
								break;
						}
						// Same back-off as for the first line, counted from pos; a separator at
						// pos itself is not used.
						if (i > pos)
							length = i + 1 - pos;
					}
				}
			}
			aWrappedArray.add(new CTextLine(aSource, pos, length));
			pos += length;
		} while (pos < total);
	}

	@Override
	public void paint(PaintInfo paintInfo) {
		Canvas gc = paintInfo.gc;

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		IntRect rt = (IntRect) displayRect().clone();

		HcUtils.DrawBackgroundAndBorders(htmlDocument(), gc, rt,
				m_style.Style());
		Rect rect;
		IntRect r;

		THcTextStyle style = (THcTextStyle) m_style.Style().m_textstyle.clone();
		Font font = htmlDocument().getFont(m_style.Style().m_textstyle);
		paint.setTextSize(font.getSize());
		paint.setTypeface(font.getTypeface());

		// Fill and text stay 2 pixels inside each edge of the painted border box.
		rt.Shrink(2, 2);

		if (style.hasEColor()) {
			int rgb = style.m_color.Rgb();
			paint.setColor(rgb);
		} else
			paint.setColor(Color.BLACK);
		if (style.hasEBackColor()) {
			paint.setAlpha(255);
			Paint backPaint = new Paint();
			backPaint.setColor(style.m_backcolor.Rgb());
			gc.drawRect(rt.left(), rt.top(), rt.right(), rt.bottom(), backPaint);
		} else {
			gc.drawColor(Color.TRANSPARENT);
		}
		// Both widths are the inner width minus 1, so every line wraps to the same measure.
		int firstLineWidth = rt.right() - rt.left() - 1;
		int otherLineWidth = rt.right() - rt.left() - 1;
		ArrayList<CTextLine> wrappedArray = new ArrayList<CTextLine>();

		WrapText(m_text, firstLineWidth, otherLineWidth, font, wrappedArray);

		r = new IntRect();
		r.setTop(rt.top());

		// Each line's top advances by the style's line height before drawing, so the first line
		// sits one line height below the inner top.
		for (int i = 0, size = wrappedArray.size(); i < size; i++) {
			CTextLine line = wrappedArray.get(i);
			int w = HtmlCtlUtils.TextWidthInPixels(font, line.GetText());
			int h = style.GetLineHeight(HtmlCtlUtils.HeightInPixels(font));
			r.setTop(r.top() + h);
			r.setHeight(font.getHeight() + 2 + 1);
			r.setWidth(w);
			r.setLeft(rt.left());

			// Lines wholly above or below the inner rect are skipped, but the loop still runs
			// through every wrapped line.
			if (r.bottom() < rt.top() || r.top() > rt.bottom())
				continue;

			rect = new Rect(r.left(), r.top(), rt.right(), r.bottom());
			int len = line.GetLength();
			// Canvas.drawText takes y as the baseline, so the glyphs sit just above r.top, inside
			// the line height advanced before.
			gc.drawText(line.GetText().substring(0, len), rect.left,
					rect.top - 1, paint);
		}
	}

	@Override
	public boolean setProperty(String name, String value) {
		// When super accepts the name, nothing here runs and true is returned.
		if (super.setProperty(name, value)) {
		} else if (name.equalsIgnoreCase("value")) {
			m_text = HcUtils.DecodeHttpCharacters(value);
			// The shared editor is loaded only while this textarea has it open.
			if (HTMLHelper.htmlHelper().getEditNode() == this)
				setEditorText();
		} else if (name.equalsIgnoreCase("disabled")) {
			if (HcUtils.StrToBool(value))
				EDisabled = true;
			else
				EDisabled = false;
		} else if (name.equalsIgnoreCase("readonly")) {
			if (HcUtils.StrToBool(value))
				EReadOnly = true;
			else
				EReadOnly = false;

			// Watches the shared editor only while this textarea has it open (setEditorFocus).
			m_readOnlyWatcher = new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// An edit that makes the editor differ from m_text is undone by resetting it;
					// the reset fires this again, but the texts then match, so it stops.
					if (!s.toString().equals(m_text)) {
						m_edit.setText(m_text);
					}
				}
			};

		} else if (name.equalsIgnoreCase("title")) {
			m_title = value;
		} else if (name.equalsIgnoreCase("rows")) {
			// Takes effect at the next layout, which sizes the height from this count.
			m_rows = HcUtils.StrToInt(value);
		} else if (name.equalsIgnoreCase("draw-lines")) {
			if (HcUtils.StrToBool(value))
				EDrawLines = true;
			else
				EDrawLines = false;
		} else if (name.equalsIgnoreCase("line-color")) {
			HTMLParser.ParseColor(value, m_lineColor);
		} else if (name.equalsIgnoreCase("class")) {
			m_style.SetClass(value);
		} else if (name.equalsIgnoreCase("style")) {
			m_style.SetStyle(value);
		} else if ((name.length() >= 6) && (name.substring(0, 6).equalsIgnoreCase("style."))) {
			m_style.SetSingleStyle(name.substring(6), value);
		} else {
			return false;
		}

		return true;
	}

	@Override
	public String getProperty(String name, String buffer) {
		buffer = super.getProperty(name, buffer);
		// The editor's live text is reported while this textarea has it open, because m_text is
		// only refreshed when the editor is closed.
		if (name.equalsIgnoreCase("value")) {
			if (HTMLHelper.htmlHelper().getEditNode() == this)
				buffer = m_edit.getText().toString();
			else
				buffer = m_text;
		} else if (name.equalsIgnoreCase("buf-size")) {
			// The character count as a decimal string, taken from the editor while it is open for
			// this element.
			if (HTMLHelper.htmlHelper().getEditNode() == this)
				buffer = String.format("%d", m_edit.getText().length());
			else
				buffer = String.format("%d", m_text.length());
		} else if (name.equalsIgnoreCase("class")) {
			buffer = m_style.Class();
		} else if ((name.length() >= 6) && name.substring(0, 6).equalsIgnoreCase("style."))
			m_style.GetSingleStyle(name.substring(6), buffer);

		return buffer;
	}

	public void setEditorText() {
		if (m_edit != null)
			m_edit.setText(m_text);
	}

	@Override
	public void offset(int x, int y, boolean move) {
		super.offset(x, y, move);
	}

	@Override
	public void prepare() {
		super.prepare();
	}
	
	@Override
	public boolean isFocusable() {
		return !EDisabled;
	}
	
	@Override
	public void setFocus(boolean focus) {
		super.setFocus(focus);
		// Losing focus closes the editor, but gaining focus does not open it; only a click in
		// defaultEventHandler does.
		if (!focus)
			setEditorFocus(false);
	}

	@Override
	public void defaultEventHandler(Event evt) {
		// Clicks are always handled, key presses only while focused; the centre D-pad key is
		// consumed without opening the editor, while a click opens it.
		if (evt.type() == EventType.CLICK
				|| (evt.type() == EventType.KEYPRESS && focused())) {
			MouseEvent me = null;
			if (evt.type() == EventType.CLICK && evt.isMouseEvent())
				me = (MouseEvent) evt;

			KeyboardEvent ke = null;
			if (evt.type() == EventType.KEYPRESS && evt.isKeyboardEvent())
				ke = (KeyboardEvent) evt;

			if (ke != null && ke.keyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
				evt.setDefaultHandled();
			} else if (me != null) {
				setEditorFocus(true);
				evt.setDefaultHandled();
			}
		}
	}

	@Override
	public void reset() {
		m_text = "";
		if (m_edit != null)
			setEditorText();
	}

	public boolean editorFocused() {
		// True when the shared editor is both visible and focused, whichever element opened it.
		boolean editorVisible = m_edit.getVisibility() == View.VISIBLE;

		return m_edit.isFocused() && editorVisible;
	}

	public void setEditorFocus(boolean focus) {
		// Acts only when the requested state differs from the editor's, so asking to open while
		// the editor is already open, for this or another element, does nothing.
		if (focus != editorFocused()) {
			if (focus) {
				m_edit.setTypeface(htmlDocument()
						.getFont(m_style.Style().m_textstyle).iTypeface);
				m_edit.setTextSize(htmlDocument()
						.getFont(m_style.Style().m_textstyle).getSize());
				// The editor is loaded from m_text before it is shown, without the length limit an
				// input may have left on it.
				m_edit.setFilters(new InputFilter[0]);
				setEditorText();
				if (EReadOnly)
					m_edit.addTextChangedListener(m_readOnlyWatcher);

				IntRect intrect = (IntRect) displayRect().clone();
				Rect rect = new Rect(intrect.left(), intrect.top(),
						intrect.right(), intrect.bottom());

				// The editor covers the display rect plus 3 pixels on each side and 4 at the
				// bottom; rect (10,20,90,76) gives (7,17,93,80).
				m_edit.layout(rect.left - 3, rect.top - 3, rect.right + 3,
						rect.bottom + 4);
				m_edit.setLineSpacing(mLineSpacing, 1);
				m_edit.setVisibility(View.VISIBLE);
				m_edit.setFocusable(true);
				m_edit.setFocusableInTouchMode(true);
				m_edit.requestFocus();

				InputMethodManager imm = (InputMethodManager) WebView.m_context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(m_edit, 0);
				m_edit.setSaveEnabled(true);
				super.createEmbed();
			} else {
				m_edit.removeTextChangedListener(m_readOnlyWatcher);
				destroyEmbed();
			}

		}
	}

	@Override
	public void destroyEmbed() {
		if (m_edit != null) {
			// The editor's text becomes the value before the editor is hidden, so edits remain
			// after closing.
			m_text = m_edit.getText().toString();
			m_edit.setVisibility(View.GONE);
			super.destroyEmbed();
		}
	}

	@Override
	public void detach() {
		// Only this textarea's own editor is closed; another control's would lose its text here.
		if (HTMLHelper.htmlHelper().getEditNode() == this)
			setEditorFocus(false);
	}
}
