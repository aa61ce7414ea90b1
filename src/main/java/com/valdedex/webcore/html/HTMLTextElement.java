/*
 * Lays out and paints a run of inline text inside its nearest block ancestor. The text is held as
 * blocks of strings that share one style, and an empty string stands for a line break. layout()
 * moves the document's shared MeasureStatus pen across the text. In scroll mode it only measures
 * the strings; otherwise it wraps each block into CTextLine pieces. It then sets this element's
 * bounds and rebuilds m_rects through RefreshSingleLine or RefreshMultiLine. paint, hitTest,
 * boundingBox and visibleTest all read m_rects, so they reflect the last layout, and recalcStyle
 * must have set m_style before layout runs.
 */
package com.valdedex.webcore.html;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.valdedex.webcore.css.THcAlign;
import com.valdedex.webcore.css.THcLineWrap;
import com.valdedex.webcore.css.THcTextStyle;
import com.valdedex.webcore.dom.Document;
import com.valdedex.webcore.dom.HitTestResult;
import com.valdedex.webcore.platform.Font;
import com.valdedex.webcore.platform.HcUtils;
import com.valdedex.webcore.platform.IntPoint;
import com.valdedex.webcore.platform.IntRect;
import com.valdedex.webcore.platform.IntSize;

import java.util.ArrayList;

public class HTMLTextElement extends HTMLRenderElement{

	/**
	 * Blocks in document order; a "style" property is written into the first one, which is created
	 * if the list is empty.
	 */
	public ArrayList<CTextBlock> m_blockArray = new ArrayList<CTextBlock>();
	/**
	 * Rebuilt at the end of every layout with one entry per drawn text piece, in layout order;
	 * m_clippedRectIndex indexes into it.
	 */
	private ArrayList<TTextRect> m_rects = new ArrayList<TTextRect>();	
	/**
	 * Parent content width seen by the last layout; 0 means no layout yet. A change in width
	 * forces every block to rewrap.
	 */
	private int m_cacheWidth;
	public boolean m_standAlone;
	/**
	 * Taken from the parent's text style by recalcStyle; layout may set its align.
	 */
	private THcTextStyle m_style;
	/**
	 * Number of leading characters of the clipped string that fit; only DrawSingleLine reads it.
	 */
	private int m_clippedCharCount;
	/**
	 * Index in m_rects of the rect marked as clipped, or -1 when none is.
	 */
	private int m_clippedRectIndex;
	private String fontwidth;
	
	public HTMLTextElement(String tagName, Document doc)
	{
		super(tagName, doc);
		m_typeId = HTMLElementTypeId.EElementTypeText;
		m_cacheWidth = 0;
		this.setInline(true);
	}

	@Override
	public boolean setProperty(String canonicalName, String value){
		if (super.setProperty(canonicalName, value)) {
			return true;
		}
		else if (canonicalName.equalsIgnoreCase("value") || canonicalName.equalsIgnoreCase("innertext")) {
			SetTextL(value);
			return true;
		}
		else if (canonicalName.equalsIgnoreCase("style")) {
			CTextBlock block;
			if (m_blockArray.size() == 0) {
				block = new CTextBlock();
				m_blockArray.add(block);
			}
			else {
				block = m_blockArray.get(0);
			}
			HTMLParser.ParseTextStyles(value, block.m_style);
			return true;
		}
		else if (canonicalName.regionMatches(true, 0, "style.", 0, 6)) {
			CTextBlock block;
			if (m_blockArray.size() == 0) {
				block = new CTextBlock();
				m_blockArray.add(block);
			}
			else {
				block = m_blockArray.get(0) ;
			}
			THcTextStyle style = new THcTextStyle();
			if (HTMLParser.ParseSingleTextStyle(canonicalName.substring(6), value, style)) {
				block.m_style.Add(style);
			}
			return true;
		}
		return false;
	}

	@Override
	public String getProperty(String canonicalName, String buffer){
	    String ret = super.getProperty(canonicalName, buffer);
		if (canonicalName.equalsIgnoreCase("value") || canonicalName.equalsIgnoreCase("innertext")) {
			ret = GetTextL(ret);
		}
		else if(canonicalName.equalsIgnoreCase("buf-size")) {
			ret = String.format("%d", GetTextLengthL());
		}
		return ret;
	}

	@Override
	public void layout() {
		// The pen and line state live in the document's MeasureStatus, so each element continues
		// from where the previous one stopped.
		MeasureStatus status = htmlDocument().measureStatus();
		status.SetCurrent(this);

		IntRect parentRect =(IntRect) getBlockParent(this).contentRect().clone();

		// A new line starts when the pen is already at or past the right edge, unless the text
		// opens with a break that moves down by itself. It also starts whenever the block parent's
		// wrap mode is not auto.
		if ((status.m_position.x() >= parentRect.right() && !IsBeginningWithBr()) || getBlockParent(this).LineWrapMode() != THcLineWrap.ELWAuto)
			status.NewLine(false);
			
		int size = m_blockArray.size();
		// A width change sets every block's m_leftToParent to -1, so the offset check in the block
		// loop below fails and the cached lines are cleared and rewrapped. This is skipped on the
		// first layout.
		if (parentRect.width() != m_cacheWidth) {
			if (m_cacheWidth != 0) {
				for (int i = 0; i < size; i++) {
					 (m_blockArray.get(i)).m_leftToParent = -1;
				}				
			}
			m_cacheWidth = parentRect.width();
		}

		// Cloned so the element's location does not follow the pen as it moves.
		IntPoint point = (IntPoint) status.m_position.clone();
		setLocation(point);
		m_lineNumber = status.LineNumber();

		// The line's current alignment is kept so it can be restored once this element is done.
		THcAlign align = status.CurrentLineAlign();
		// The element takes the line's alignment unless its own style sets one; an explicit align
		// on the first block overrides both and becomes the line's alignment.
		if (!m_style.hasEAlign())
			m_style.m_align = align;

		if (m_blockArray.size() > 0) {
			CTextBlock b = m_blockArray.get(0);
			if (b.m_style.hasEAlign()) {
				m_style.EAlign = true;
				m_style.m_align = b.m_style.m_align;
			}
		}
		status.SetCurrentLineAlign(m_style.m_align);

		CTextBlock tb;
		m_clippedRectIndex = -1;
		for (int i = 0; i < size; i++) {
			 tb = m_blockArray.get(i);

			// Each block's effective style is the element style with the block style merged over
			// it, and its font comes from the document.
			THcTextStyle style = (THcTextStyle) m_style.clone();
			style.Add(tb.m_style);
			
			tb.m_font = htmlDocument().getFont(style);
			
			// The first line's width depends on the pen's offset from the parent's left, so a
			// changed offset discards the block's wrapped lines.
			int leftToParent = status.m_position.x() - parentRect.left();  
			if (leftToParent != tb.m_leftToParent) {
				tb.ClearCache();
				tb.m_leftToParent = leftToParent;
			}

			tb.m_topToBeginning = status.m_position.y() - y();
			// Line height is derived from the style and the font's pixel height.
			tb.m_lineHeight = style.GetLineHeight(HtmlCtlUtils.HeightInPixels(tb.m_font));
			// Scroll mode never wraps: the pen only moves right by the width of every non-break string.
			if (getBlockParent(this).LineWrapMode() == THcLineWrap.ELWScroll) {
				status.CurrentLineInfo().SetHeightIfGreater(tb.m_lineHeight);
				int length = tb.m_textArray.size();
				for (int j = 0; j < length; j++) {
					String text = tb.m_textArray.get(j);
					if (!text.equals("")) {
						status.m_position.setX(status.m_position.x() + HtmlCtlUtils.TextWidthInPixels(tb.m_font, text));
					}		
				}		
			}
			else {
				// Clip mode forces a full wrap even when the status would not allow wrapping.
				tb.WrapTextL(status, getBlockParent(this).LineWrapMode() == THcLineWrap.ELWClip);
				// Several lines: the first line ends the current line, and the last line sets the
				// pen's x. y then skips the middle lines. With 4 lines of height 20, the pen is on
				// the second line after NewLine, and y grows by (4-2)*20 = 40 to reach the fourth.
				if (tb.m_lines.size() > 1) {
					CTextLine line = tb.m_lines.get(0);
					status.CurrentLineInfo().SetHeightIfGreater(tb.m_lineHeight);
					status.m_position.setX(status.m_position.x() + HtmlCtlUtils.TextWidthInPixels(tb.m_font, line.GetText()));
					status.NewLine(true);
					parentRenderElement().setContentWidth(parentRect.width());
					getBlockParent(this).setContentWidth(parentRect.width());
					line = tb.m_lines.get(tb.m_lines.size() - 1);
					// The line just opened takes exactly this block's line height rather than the
					// larger of the two.
					status.CurrentLineInfo().iHeight = tb.m_lineHeight;
					// An empty last line (a trailing break) moves the pen to a fresh line instead
					// of advancing x.
					if (line.GetLength() > 0)
						status.m_position.setX(status.m_position.x() + HtmlCtlUtils.TextWidthInPixels(tb.m_font, line.GetText()));
					else
						status.NewLine(true);
					status.m_position.setY(status.m_position.y() + (tb.m_lines.size() - 2) * tb.m_lineHeight);					
				}
				else if (tb.m_lines.size() == 1) {
					CTextLine line = tb.m_lines.get(0);
					status.CurrentLineInfo().SetHeightIfGreater(tb.m_lineHeight);
					if (line.GetLength() > 0) {
						// The measured width is cached in the line. The pen then moves by the
						// width plus 1, so a 30-pixel line moves it 31.
						if (line.GetWidth() == 0) {
							int width = HtmlCtlUtils.TextWidthInPixels(tb.m_font, line.GetText());
							line.SetWidth(width);
						}
						status.m_position.setX(status.m_position.x() + line.GetWidth() + 1);
					}
					else
						status.NewLine(true);
				}
				// A break left pending at the block's end closes the current line.
				if (tb.m_newLineAtTheEnd) {
					status.CurrentLineInfo().SetHeightIfGreater(tb.m_lineHeight);
					status.NewLine(true);
				}
				// Records the line on which the block ended; RefreshMultiLine uses it to place the
				// block's last line.
				tb.m_lineNumber = status.LineNumber();

				// If wrapping stopped partway, later blocks are not laid out in this pass, and the
				// view is told to continue measuring unless the document is in transition.
				if (!tb.FullWrapped()) {
					if (!htmlDocument().hasEHCSInTransition())
						htmlDocument().view().measureTextContinued();
					break;
				}
			}
		}
	

		if (parentRenderElement().LineWrapMode() == THcLineWrap.ELWScroll)
			status.NewLine(false);
		if (m_style.hasEAlign())
			status.NewLine(false);

		// Text that spans lines takes the parent's full width from its left edge; text on one line
		// is as wide as the pen's advance.
		if (status.LineNumber() != m_lineNumber) {
			setWidth(parentRect.width());
			setX(parentRect.left());
		}
		else {
			setWidth(status.m_position.x() - x());
		}

		// While the pen is mid-line, the height includes the current line's height.
		if (status.m_position.x() != parentRect.left())
			setHeight(status.m_position.y() - y() + status.CurrentLineInfo().iHeight);
		else setHeight(status.m_position.y() - y());

		// Puts back the alignment the line had before this element.
		status.SetCurrentLineAlign(align);

		// Rects are rebuilt from scratch in the mode matching the parent's wrap mode.
		m_rects.clear();
		if (parentRenderElement().LineWrapMode() == THcLineWrap.ELWScroll)
			RefreshSingleLine();
		else RefreshMultiLine();
		
	}

	@Override
	public void paint(PaintInfo paintInfo) {
		Canvas gc = paintInfo.gc;
		if (parentRenderElement().LineWrapMode() == THcLineWrap.ELWScroll) 
			DrawSingleLine(gc, paintInfo.rect);		
		else DrawMultiLine(gc, paintInfo.rect);
		
	}

	@Override
	public void recalcStyle(){
		// Reads the parent's computed text style; layout and painting both rely on m_style being
		// set.
		m_style = parentRenderElement().m_style.Style().m_textstyle;
	}
	
	/**
	 * Walks up to the nearest block ancestor. If there is none, it falls back to the direct
	 * parent.
	 */
	public HTMLRenderElement getBlockParent(HTMLRenderElement aElement) {
		HTMLRenderElement tempParent = aElement.parentRenderElement();
		while (tempParent != null) {
			if (tempParent.isBlock())
				return tempParent;				
			tempParent = tempParent.parentRenderElement();
		}
		tempParent = aElement.parentRenderElement();
		return tempParent;
	}	
	
	@Override
	public IntRect boundingBox() {
		IntRect result = new IntRect();
		int length = m_rects.size();
		for (int i = 0; i < length; i++) 
			result.unite((m_rects.get(i)).m_rect);
		return result;
	}
	
	/**
	 * An empty aText is a break. Before adding one, an empty trailing entry of the last block is
	 * removed. With the parser's redundant-break flag set, the break is dropped when the block
	 * already ends with two breaks. Styles are compared by reference: the same style object
	 * extends the last block, and any other starts a new block. So "a", "" and "b" with one style
	 * object give a single block ["a","","b"].
	 */
	public void AppendTextL(THcTextStyle aStyle, String aText) {
		if (m_blockArray.size() > 0) {
			CTextBlock lastBlock = m_blockArray.get(m_blockArray.size() - 1);
			if ("".equals(aText)) {
				lastBlock.RemoveLastLineIfEmpty();
				if ((htmlDocument().parser().mFlags & HTMLHelper.KParserFlagsRemoveRedundantBr) != 0 && lastBlock.IsEndingWithTwoBr()) return;
			}
			if (lastBlock.m_style == aStyle) {
				lastBlock.AppendTextL(aText);
				return;
			}
		}
		CTextBlock block = new CTextBlock();
		block.m_style = aStyle;
		block.AppendTextL(aText);
		m_blockArray.add(block);
	}
	
	public void SetTextL(String aText) {
	}

	/**
	 * Returns buffer with the text of every block appended; breaks add nothing.
	 */
	public String GetTextL(String buffer) {
		StringBuilder text = new StringBuilder(buffer);
		for (CTextBlock block : m_blockArray)
			for (String s : block.m_textArray)
				text.append(s);
		return text.toString();
	}
	
	/**
	 * True only when the first block exists and its first string is empty.
	 */
	public boolean IsBeginningWithBr() {
		return !(m_blockArray.size() <= 0 || !( m_blockArray.get(0)).IsBeginningWithBr());
	}
	
	public void OffsetRect(int aX, int aY) {
	}

	private void ClearCache() {
	}
	
	/**
	 * Single-line mode lays every non-empty string end to end from the parent's left, shifted by
	 * the line's x offset and centered in the line height. A rect is kept only if it lies within
	 * one rect height of the parent's content vertically. totalWidth still grows for dropped
	 * rects, so later positions stay consistent.
	 */
	private void RefreshSingleLine() { 
		IntRect parentRect = getBlockParent(this).contentRect();
		int totalWidth = 0;
		m_clippedRectIndex = -1;
		THcLineInfo aLineInfo = htmlDocument().lineInfo(m_lineNumber);
		int length = m_blockArray.size();
		for (int i = 0; i < length; i++) {
			CTextBlock tb = m_blockArray.get(i);
			int tlength = tb.m_textArray.size();
			for (int j = 0; j < tlength; j++) {
				String text = tb.m_textArray.get(j);	
				if (!text.equals("")) {
					IntSize size = HtmlCtlUtils.TextInPixels(tb.m_font, text);
					int lineWidth = size.width();
					IntPoint pos = new IntPoint(parentRect.left() + totalWidth, tb.m_topToBeginning + y());
					IntRect rect = new IntRect();
					rect.setLeft(pos.x() + aLineInfo.iXOffset);
					rect.setTop(pos.y() + (aLineInfo.iHeight - tb.m_lineHeight) / 2);
					rect.setWidth(lineWidth);
					// Text height plus 2 pixels of padding above and below.
					rect.setHeight(size.height() + 2 + 2);
					if (rect.top() >= parentRect.top() - rect.height() && rect.bottom() <= parentRect.bottom() + rect.height()) {
						tb.m_baseLine = tb.m_font.getHeight() + 1;
						TTextRect tr = new TTextRect();
						tr.m_block = tb;
						tr.m_rect = rect;
						tr.m_lineIndex = j;
						m_rects.add(tr);
						// The first rect to cross the parent's width is clipped. With width 100,
						// totalWidth 80 and a string 50 wide, 20 pixels remain, and TextCount
						// gives how many characters fit in them.
						if (totalWidth + lineWidth > parentRect.width() && m_clippedRectIndex == -1) {
							m_clippedRectIndex = m_rects.size() - 1;
							int clippedWidth = parentRect.width() - totalWidth;
							if (clippedWidth > 0)
								m_clippedCharCount = tb.TextCount(tb.m_font, text, clippedWidth);
							else m_clippedCharCount = 0;
						}
					}	
					totalWidth += lineWidth;
				}
			}
		}
	
	}
	
	/**
	 * For each block, works out which wrapped lines fall below the parent's top, then adds a rect
	 * for each non-empty line. The first line is placed from where the block starts, the last from
	 * where the block ended, and middle lines by the element's alignment.
	 */
	private void RefreshMultiLine() {
		IntRect parentRect =(IntRect) getBlockParent(this).contentRect().clone();
		m_clippedRectIndex = -1;
		int lineNumber = m_lineNumber;
		boolean clipping = false;
		
		int length = m_blockArray.size();
		for (int i = 0; i < length; i++) {
			CTextBlock tb = m_blockArray.get(i);
			if (tb.m_lines.size() == 0) break;

			// Read before lineNumber is updated, so the first block uses the element's start line
			// and each later block uses the line on which the previous block ended.
			THcLineInfo lineInfo = htmlDocument().lineInfo(lineNumber);
			lineNumber = tb.m_lineNumber;
			IntPoint  pos = new IntPoint(tb.m_leftToParent + parentRect.left(), tb.m_topToBeginning + y());
			
			int h = parentRect.top() - pos.y();
			int firstLineHeight = lineInfo.iHeight;
			int startLine;
			if (h < firstLineHeight) startLine = 0;
			else {
				h = h- firstLineHeight;
				startLine = h / tb.m_lineHeight + 1;
			}
			
			// Example: 3 lines with first line height 24 and line height 20 give h = 72 and then
			// 48. Clip mode yields 48/20+1 = 3; other modes yield 48/20+2 = 4, which is then
			// capped to the 3 lines.
			h = tb.m_lines.size() * firstLineHeight;
			int endLine;
			if (h <= 0) endLine = 0;
			else if (h < firstLineHeight) endLine = 1;
			else {
				h = h - firstLineHeight;
				if (getBlockParent(this).LineWrapMode() == THcLineWrap.ELWClip) endLine = h / tb.m_lineHeight + 1;
				else endLine = h / tb.m_lineHeight + 2;
			}

			if (endLine > tb.m_lines.size()) endLine = tb.m_lines.size();

			// When top lines are skipped, the pen jumps to the parent's left and below the skipped
			// lines.
			if (startLine > 0) {
				pos.setX(parentRect.left());
				pos.setY(pos.y() + firstLineHeight + (startLine - 1) * tb.m_lineHeight);
			}
			
			if (endLine - startLine > 0) {
				tb.m_baseLine = tb.m_font.getHeight() + 1;

				 // In clip mode, a block cut short before its last line marks clipping. The index
				 // then follows each added rect, so it ends on the last rect drawn.
				 if (getBlockParent(this).LineWrapMode() == THcLineWrap.ELWClip && m_clippedRectIndex == -1
							&& endLine < tb.m_lines.size()) {
								clipping = true;
								m_clippedRectIndex = m_rects.size() - 1;
							}
				for (int j = startLine; j < endLine; j++) {
					CTextLine line = tb.m_lines.get(j);

					IntRect rect = new IntRect();
					if (line != null && line.GetLength() > 0) {
						int lineWidth = HtmlCtlUtils.TextWidthInPixels(tb.m_font, line.GetText());
						// The first line continues on the line where the block began, so it uses
						// that line's x offset and is centered in that line's height.
						if (j == 0) {
							rect.setLeft(pos.x() + 1 + lineInfo.iXOffset);
							rect.setTop(pos.y() + (lineInfo.iHeight - tb.m_lineHeight)/2);
						}
						else if (j == tb.m_lines.size() - 1 && !tb.m_newLineAtTheEnd) {
							THcLineInfo lineInfo2 = htmlDocument().lineInfo(tb.m_lineNumber);
							rect.setLeft(pos.x() + 1 + lineInfo2.iXOffset);
							rect.setTop(pos.y() + (lineInfo2.iHeight - tb.m_lineHeight)/2);
						}
						else {
							// Middle lines fill the parent's width and are aligned in it;
							// centering a 120-pixel line in 200 pixels adds 40.
							if (m_style.m_align.ELeft)
								rect.setLeft(pos.x() + 1);
							else if (m_style.m_align.ECenter)
								rect.setLeft(pos.x() + (parentRect.width() - lineWidth) / 2);
							else if (m_style.m_align.ERight)
								rect.setLeft(pos.x() + parentRect.width() - lineWidth);
							rect.setTop(pos.y());
						}
					
						TTextRect tr = new TTextRect();
						tr.m_block = tb;
						// Subtraction binds tighter than the shift. With line height 20 and font
						// height 14, (20-16)>>1 = 2, minus 1, moves the top down 1; the height
						// becomes 14+3 = 17.
						rect.setTop(rect.top() + (tb.m_lineHeight - (tb.m_font.getHeight() + 2) >> 1) - 1);
						rect.setHeight(tb.m_font.getHeight() + 2 + 1);
						rect.setWidth(lineWidth);
						tr.m_rect =(IntRect) rect.clone();
						tr.m_lineIndex = j;

						m_rects.add(tr);
						 if (clipping) m_clippedRectIndex = m_rects.size() - 1;
					}
					pos.setX(parentRect.left());
					if (j == 0) pos.setY(pos.y()+firstLineHeight);
					else pos.setY(pos.y()+tb.m_lineHeight);
				}	
			}
			else if (getBlockParent(this).LineWrapMode() == THcLineWrap.ELWClip && m_clippedRectIndex == -1 && endLine< tb.m_lines.size()) {
				m_clippedRectIndex = m_rects.size() - 1;
			}
			// Stops after clipping, and after a partly wrapped block whose successors have no
			// wrapped lines yet.
			if (m_clippedRectIndex != -1)
				break;
			if (!tb.FullWrapped())
				break;
		}

	}
	
	/**
	 * Each rect gets its own Paint using the block's font and the merged style's color, with black
	 * as default. The background is filled when a back color is set. The rect is moved by
	 * m_offsetPoint and drawn only if it overlaps aRect vertically. The baseline is rect.bottom
	 * minus half the spare height: a 20-pixel rect with 16-pixel text gives bottom - 2.
	 */
	public void DrawSingleLine(Canvas aGc, IntRect aRect) {

		int length = m_rects.size();
		for (int i = 0; i < length; i++) {
			Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG); 
			TTextRect tr = m_rects.get(i);
			mTextPaint.setTypeface(tr.m_block.m_font.getTypeface());
			mTextPaint.setTextSize(tr.m_block.m_font.getSize());
			THcTextStyle style = (THcTextStyle) m_style.clone();
			style.Add(tr.m_block.m_style);
			if (style.hasEColor()) {
				int rgb = style.m_color.Rgb();
				mTextPaint.setColor(rgb);
			}
			else {
				int rgb = Color.BLACK;
				mTextPaint.setColor(rgb);
			}			
			
			if (style.hasEBackColor()) {
				 mTextPaint.setAlpha(255); 
				 Paint backPaint = new Paint();
				 backPaint.setColor(style.m_backcolor.Rgb());
				 aGc.drawRect(tr.m_rect.left() + m_offsetPoint.x(), tr.m_rect.top() + m_offsetPoint.y(),
						 tr.m_rect.right() + m_offsetPoint.x(), tr.m_rect.bottom() + m_offsetPoint.y(), backPaint);
			}
			else {
				aGc.drawColor(Color.TRANSPARENT); 
			}
			IntRect rect = (IntRect) tr.m_rect.clone();
			rect.move(m_offsetPoint);

		    Paint.FontMetrics fm = mTextPaint.getFontMetrics(); 
		    int textheight = (int)Math.ceil(fm.descent - fm.ascent);
			int height = (rect.height()- textheight) / 2;
			 if (rect.bottom() >= aRect.top() && rect.top() <= aRect.bottom()) {
				 // While focused and not in transition, a clipped element draws every string in
				 // full; otherwise the clipped rect shows only its first m_clippedCharCount
				 // characters.
				 if (hasEElementStateInFocus() && !htmlDocument().hasEHCSInTransition() && m_clippedRectIndex != -1) {
					 aGc.drawText(tr.m_block.m_textArray.get(tr.m_lineIndex), rect.left(), rect.bottom() - height, mTextPaint);
				 }
				  else if (i != m_clippedRectIndex)
					  aGc.drawText(tr.m_block.m_textArray.get(tr.m_lineIndex), rect.left(), rect.bottom() - height, mTextPaint);
				  else
					  aGc.drawText(tr.m_block.m_textArray.get(tr.m_lineIndex).substring(0, m_clippedCharCount), rect.left(), rect.bottom() - height, mTextPaint);
			 }				
		}
	}

	/**
	 * One Paint is reused for every rect, so typeface, size, underline, strike-through and color
	 * are set again for each one. The background is drawn with it before the color is switched to
	 * the text color. The baseline is the rect top plus the font's ascent-to-descent height, minus
	 * 1.
	 */
	public void DrawMultiLine(Canvas aGc, IntRect aRect) {
		int size = m_rects.size();
		Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG); 
		for (int i = 0; i < size; i++) {
			 TTextRect tr = m_rects.get(i);
			 IntRect rect = (IntRect)tr.m_rect.clone();
	
			 rect.move(m_offsetPoint);
			 if (rect.bottom() >= aRect.top() && rect.top() <= aRect.bottom()) {
				 CTextLine line = tr.m_block.m_lines.get(tr.m_lineIndex);
				 THcTextStyle style = (THcTextStyle) m_style.clone();
				 style.Add(tr.m_block.m_style);

				 mTextPaint.setTypeface(tr.m_block.m_font.getTypeface());
				 mTextPaint.setTextSize(tr.m_block.m_font.getSize());
				 mTextPaint.setUnderlineText(style.hasEUnderline());
				 mTextPaint.setStrikeThruText(style.hasELineThrough());
					
				 Rect crect = new Rect(rect.left(), rect.top(), rect.right(), rect.bottom());
				 int rgb;
				 if (i == m_clippedRectIndex) {
					 if (style.hasEBackColor()) {
						 mTextPaint.setAlpha(255);
						 mTextPaint.setColor(style.m_backcolor.Rgb());
						 aGc.drawRect(crect, mTextPaint); 
					 } else {
						 aGc.drawColor(Color.TRANSPARENT); 
					 }
					 if (style.hasEColor()) {
						rgb = style.m_color.Rgb();
						mTextPaint.setColor(rgb);
				    }
					else {
						mTextPaint.setColor(Color.BLACK);
					}
					 Paint.FontMetrics fm = mTextPaint.getFontMetrics(); 
					 int textheight = (int)Math.ceil(fm.descent - fm.ascent);
					 aGc.drawText(line.GetText().substring(0, line.GetLength()), rect.left(), rect.top() + textheight - 1, mTextPaint);
				 } else {
					 if (style.hasEBackColor()) {
						 mTextPaint.setAlpha(255);
						 mTextPaint.setColor(style.m_backcolor.Rgb());

						 aGc.drawRect(crect, mTextPaint); 
					 } else {
						 aGc.drawColor(Color.TRANSPARENT); 
					 }
					if (style.hasEColor()) {
					   rgb = style.m_color.Rgb();
					  mTextPaint.setColor(rgb);
				   }
				   else {
					   rgb = Color.BLACK;
					   mTextPaint.setColor(rgb);
				   }
					 Paint.FontMetrics fm = mTextPaint.getFontMetrics(); 
					 int textheight = (int)Math.ceil(fm.descent - fm.ascent);
					 aGc.drawText(line.GetText().substring(0, line.GetLength()), rect.left(), rect.top() + textheight - 1, mTextPaint);
				}

			 }
		}
	}

	/**
	 * Sums the lengths of all strings; breaks add nothing.
	 */
	public int GetTextLengthL() {
		int length = 0;
		int size = m_blockArray.size();
		for (int i = 0; i < size; i++) {
			int tLength = m_blockArray.get(i).m_textArray.size();
			for (int j = 0; j < tLength; j++)
				length += m_blockArray.get(i).m_textArray.get(j).length();
		}
		return length;
	}

	@Override
	public boolean hitTest(HitTestResult result) {
		if (hidden())
			return false;
		// The point is moved back into layout coordinates by subtracting the paint offset; hitting
		// any rect targets this element.
		IntPoint point = new IntPoint(result.point().x() - m_offsetPoint.x(), result.point().y() - m_offsetPoint.y());
		int size = m_rects.size();
		for (int i = 0; i < size; i++) {
			if (m_rects.get(i).m_rect.contains(point)) {
				result.setTargetNode(this);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean visibleTest(IntRect rc) {
		// Only the vertical offset is applied, and a rect counts only when it lies wholly inside
		// rc.
		IntRect offsetRect = (IntRect) rc.clone();
		offsetRect.move(0, -m_offsetPoint.y());
		int size = m_rects.size();
		for (int i = 0; i < size; i++) {
			if (offsetRect.contains(m_rects.get(i).m_rect))
				return true;
		}
		return false;
	}
	
	/**
	 * Holds one style's strings with their wrapping state and placement. m_lines accumulates
	 * across WrapTextL calls until ClearCache resets it.
	 */
	public class CTextBlock {

		public CTextBlock() {
			m_wrappingIndex = 0;
			m_newLineAtTheEnd = false;
			m_leftToParent = 0;
			m_topToBeginning = 0;
			m_lineNumber = 0;
			m_lineHeight = 0;
			m_baseLine = 0;
			m_font = null;
		}
		
		public ArrayList<String> m_textArray = new ArrayList<String>();
		public ArrayList<CTextLine> m_lines = new ArrayList<CTextLine>();
		/**
		 * Index of the next string in m_textArray to wrap, so wrapping can resume in a later
		 * layout pass.
		 */
		private int m_wrappingIndex;
		public THcTextStyle m_style = new THcTextStyle();
		/**
		 * True while a break has been seen but not yet turned into an empty line.
		 */
		public boolean m_newLineAtTheEnd;
		/**
		 * Pen offset from the parent's left that the current lines were wrapped for; -1 forces a
		 * rewrap.
		 */
		public int m_leftToParent;
		public int m_topToBeginning;
		public int m_lineNumber;
		public int m_lineHeight;
		public int m_baseLine;
		public Font m_font;
		
		public void AppendTextL(String aText) {
			m_textArray.add(aText);
		}

		public void ClearCache() {
			m_lines.clear();
			m_wrappingIndex = 0;
			m_newLineAtTheEnd = false;
		}

		public boolean IsBeginningWithBr() {
			return !(m_textArray.size() <= 0 || m_textArray.get(0).length() != 0);
		}

		/**
		 * True only when the last two strings are both empty.
		 */
		public boolean IsEndingWithTwoBr() {
			return  !(m_textArray.size() <= 1 || !"".equals(m_textArray.get(m_textArray.size() - 1)) || !"".equals(m_textArray.get(m_textArray.size() - 2)));
		}

		public void RemoveLastLineIfEmpty() {
			if (m_textArray.size() > 0 && HcUtils.IsEmptyText((m_textArray.get(m_textArray.size() - 1)))) 
				m_textArray.remove(m_textArray.size()-1);
		}

		/**
		 * Resumes at m_wrappingIndex. A break becomes an empty line if it is the block's first
		 * line or follows a pending break; otherwise it is left pending. For ["a",""] the block
		 * ends with a pending break, which layout turns into a new line.
		 */
		public void WrapTextL(MeasureStatus status, boolean aForceFullWrap) {
			if (status.CanWrapText() || aForceFullWrap) {
				IntRect parentRect = getBlockParent((HTMLRenderElement)status.Current()).contentRect();

				ArrayList<CTextLine> lines = new ArrayList<CTextLine>();
				while (m_wrappingIndex < m_textArray.size()) {
					 String text = m_textArray.get(m_wrappingIndex);
					if (text.length() == 0) {

						if (m_newLineAtTheEnd || m_lines.size() == 0) {
							m_lines.add(new CTextLine(text, 0, 0));
							m_newLineAtTheEnd = false;
						}
						else
							m_newLineAtTheEnd = true;
						m_wrappingIndex++;
						continue;
					}
					m_newLineAtTheEnd = false;
					lines.clear();
					if (m_wrappingIndex == 0)  
						{
						// The first string's first line gets the room from the pen to the parent's
						// right, minus 1: right 300 and pen 250 give 49. Later strings use the
						// full width minus 1, and a negative width wraps nothing.
						int firstLineWidth = parentRect.right() - status.m_position.x() - 1;  
						if(firstLineWidth>=0 && parentRect.width() - 1 >= 0)
							  WrapText(text, firstLineWidth, parentRect.width() - 1, m_font, lines); 
					 } 
					else {
						if(parentRect.width() - 1!=-1)
							WrapText(text, parentRect.width() - 1, parentRect.width() - 1, m_font, lines);
						}

					 int size = lines.size();
					for (int i = 0; i < size; i++)
						m_lines.add(lines.get(i));

					m_wrappingIndex++;
					// Checked after each string, so wrapping stops once the status no longer
					// permits it and no full wrap is forced.
					if (!status.CanWrapText() && !aForceFullWrap) break;
				}
			}
		}

		public boolean FullWrapped() {
			return m_wrappingIndex >= m_textArray.size();
		}

		/**
		 * Splits aSource into pieces that fit aFirstLineWidth and then aOtherLineWidth. A cut
		 * inside a run of letters or digits moves back to just after the last other character. In
		 * "hello world" a cut at 8 falls between 'o' and 'r', and the scan finds the space at 5,
		 * so the first piece becomes "hello ". A first width of 0 gives an empty first piece.
		 */
		public void WrapText(String aSource, int aFirstLineWidth, int aOtherLineWidth, Font aFont, ArrayList<CTextLine> aWrappedArray) {
			int total = aSource.length();
			int i, pos;
			if (total == 0) return;
			char c;

			int cnt = 0;
			if(aFirstLineWidth != 0)
				cnt = TextCount(aFont, aSource, aFirstLineWidth);
			//The following code is for word-wrapping in the case that the boundary happens to be in the middle of a word
			//To successfully do word-wrapping, we must have one char at least before cnt.
			if (cnt > 0 && cnt < total) {
				c = aSource.charAt(cnt);
				if (IS_ASCII(c)) {
					c = aSource.charAt(cnt - 1);
					if (IS_ASCII(c)) { //Yes, the boundary happens to be in a word
						for (i = cnt - 2; i >= 0; i--) {
							c = aSource.charAt(i) ;
							if (!IS_ASCII(c)) break;
						}
						if (i > 0) cnt = i + 1;
					}
				}
			}
			aWrappedArray.add(new CTextLine(aSource, 0, cnt));

			if (cnt != total) {
				pos = cnt;
				do {
					cnt = TextCount(aFont, aSource.substring(pos),  aOtherLineWidth);
					
					// Each later piece takes at least one character, so pos always advances and
					// the loop ends.
					if (cnt == 0) cnt = 1;
					if (pos + cnt < total) {
						c = aSource.charAt(pos + cnt);
						if (IS_ASCII(c)) {
							c = aSource.charAt(pos + cnt - 1);
							if (IS_ASCII(c)) { //Yes, the boundary happens to be in a word
								for (i = pos + cnt - 2; i >= pos; i--) {
									c = aSource.charAt(i) ;
									if (!IS_ASCII(c)) break;
								}
								if (i > pos) cnt = i + 1 - pos;
							}
						}
					}
					aWrappedArray.add(new CTextLine(aSource, pos, cnt));

					pos += cnt;
				}
				while (pos < total);
			}
		}	

		/**
		 * Measures prefixes from the full length downward and returns the first count whose
		 * truncated width is strictly below aWidthInPixels. If prefix widths are 25 and then 19
		 * for a width of 20, the shorter count is returned.
		 */
		public int TextCount(Font aFont, String aText, int aWidthInPixels) {
			int charNumber = aText.length();
			 Paint  mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG); 
			 mTextPaint.setTextSize(aFont.getSize());
			 mTextPaint.setTypeface(aFont.getTypeface());
			 while(true)
			 {
				 	float textwidth = mTextPaint.measureText(aText.substring(0, charNumber));
				 	textwidth = Math.abs(textwidth);
				 	
					
					if ((int)textwidth < aWidthInPixels) break;
					charNumber--;
				}
			 return charNumber;
		}	

		 /**
		  * True only for a–z, A–Z and 0–9; WrapText treats these as word characters.
		  */
		 public boolean IS_ASCII(char c){
		        return ((c)>='a'&& (c)<= 'z')||((c)>='A'&&(c)<='Z')||((c)>='0'&&(c)<= '9');
		    }

	}
	
	/**
	 * A laid-out piece in layout coordinates. m_lineIndex indexes m_textArray in single-line mode
	 * and m_lines in multi-line mode.
	 */
	private class TTextRect {
		public CTextBlock m_block;
		public IntRect m_rect;
		public int m_lineIndex;
	};
}
