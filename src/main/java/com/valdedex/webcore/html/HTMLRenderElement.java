/*
 * Holds the geometry and layout state of an HTML element that can be drawn: a frame rectangle, a
 * content rectangle, a scroll offset and its place in a text line. layout walks the element
 * children in sibling order, registering each with the document's shared MeasureStatus before
 * laying it out; doLayout places one element against its parent's content rectangle and advances
 * that status's pen position and line. Painting, offsetting, bounding boxes and hit testing all
 * recurse through child render elements the same way. updateScrollBars creates or drops the
 * scrollbar from the overflow style, which also decides isContainer.
 */
package com.valdedex.webcore.html;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.valdedex.webcore.css.CHcStyle;
import com.valdedex.webcore.css.THcAlign;
import com.valdedex.webcore.css.THcOverflow;
import com.valdedex.webcore.css.THcVAlign;
import com.valdedex.webcore.css.TMargins;
import com.valdedex.webcore.dom.Document;
import com.valdedex.webcore.dom.HitTestResult;
import com.valdedex.webcore.platform.IntPoint;
import com.valdedex.webcore.platform.IntRect;
import com.valdedex.webcore.platform.IntSize;
import com.valdedex.webcore.platform.ScrollBar;

public class HTMLRenderElement extends HTMLElement {

	protected int m_fill; // 边界充满类型
	protected ScrollBar m_scrollbar = new ScrollBar(this);
	protected int m_lineNumber = 0; // 所在行号 0表示尚未排版
	protected int m_lineHeight = 0; // 所在行的高度

	/**
	 * needsLayout reports true while any of these four flags is set; all start true, so a new
	 * element needs layout until setNeedsLayout(false, ...) clears them.
	 */
	protected boolean m_needsLayout = true;

	protected boolean m_needsPositionedMovementLayout = true;
	protected boolean m_normalChildNeedsLayout = true;
	protected boolean m_posChildNeedsLayout = true;

	protected IntRect m_frameRect = new IntRect(); // 框架矩形
	protected IntRect m_contentRect = new IntRect(); // 内容框架
	protected THcVAlign m_lineVAlign = new THcVAlign(); // 所处行的 内容垂直对齐
														// THcVAlign
														// ,例如在SPAN上设置 line-valign 则作用于自身与子元素
	protected boolean m_block = false; // 是否是一个容器 TODO 需要此值么 ?
	protected boolean m_inline = false;
	protected IntPoint m_offsetPoint = new IntPoint();

	public static HTMLElement createHTMLElement(String tagName, Document document)
	{
		// Delegates to create, so both factories build a plain HTMLRenderElement.
		return create(tagName, document);
	}

	public static HTMLRenderElement create(final String tagName, Document document)
	{
		return new HTMLRenderElement(tagName, document);
	}

	public HTMLRenderElement(String tagName, Document d)
	{
		super(tagName, d);
	}

	public String getProperty(String key, String buf)
	{
		return super.getProperty(key, buf);
	}

	public boolean setProperty(String name, String value)
	{
		boolean changed = false;
		// line-valign is parsed only when the base class did not accept the name; the value goes
		// to m_lineVAlign, which the end of doLayout reads.
		if (super.setProperty(name, value))
			changed = true;
		else if (name.equalsIgnoreCase("line-valign"))
		{
			HTMLParser.ParseVAlign(value, m_lineVAlign);
			changed = true;
		}
		return changed;
	}

	public boolean isText()
	{
		return false;
	};

	public boolean isHTMLRenderElement() // Node Type
	{
		return true;
	}

	public boolean isBody()
	{
		return (this.typeId() == HTMLElementTypeId.EElementTypeBody);
	}

	public boolean isBlock()
	{
		return m_block;
	} // 是否是一个块级元素

	public boolean isInline()
	{
		return m_inline;
	} // 是否是一个inline元素

	public void setBlock(boolean value)
	{
		m_block = value;
	}

	public void setInline(boolean value)
	{
		m_inline = value;
	}

	public int y()
	{
		return m_frameRect.top();
	} // relative to the parent's content box

	public int width()
	{
		return m_frameRect.width();
	} // the width incude the left + right padding and border

	public int height()
	{
		return m_frameRect.height();
	} // height include top + bottom padding and border

	public void setX(int x)
	{
		m_frameRect.setLeft(x);
	}

	public void setY(int y)
	{
		m_frameRect.setTop(y);
	}

	public void setWidth(int w)
	{
		m_frameRect.setWidth(w);
	}

	public void setHeight(int h)
	{
		m_frameRect.setHeight(h);
	}

	public IntPoint location()
	{
		return m_frameRect.location();
	}

	public IntSize size()
	{
		return m_frameRect.size();
	}

	public void setLocation(IntPoint p)
	{
		m_frameRect.setLocation(p);
	}

	public void setSize(IntSize s)
	{
		m_frameRect.setSize(s);
	}

	public IntSize contentSize()
	{
		return m_contentRect.size();
	}

	public IntPoint offsetPoint()
	{
		return m_offsetPoint;
	}

	public void setXoffset(int dx)
	{
		m_offsetPoint.setX(dx);
	}

	public void setYoffset(int dy)
	{
		m_offsetPoint.setY(dy);
	}

	public IntRect frameRect()
	{
		return m_frameRect;
	}

	public IntRect contentRect()
	{
		return m_contentRect;
	}

	/**
	 * Block elements use the frame rect with only the vertical offset applied, e.g. frame
	 * (10,20,50,30) with offset (5,-8) gives (10,12,50,30); inline elements use their children's
	 * box moved by the full offset; other elements get a default IntRect.
	 */
	public IntRect displayRect()
	{
		IntRect result = null;
		if (isBlock())
		{
			result = new IntRect(x(), y() + m_offsetPoint.y(), width(),
					height());
		}
		else if (isInline())
		{
			result = (IntRect) this.boundingBox().clone();
			result.move(m_offsetPoint);
		}
		else
		{
			result = new IntRect();
		}
		return result;
	}

	public boolean needsLayout()
	{
		return isHTMLRenderElement()
				&& (m_needsLayout || m_normalChildNeedsLayout
						|| m_posChildNeedsLayout || m_needsPositionedMovementLayout);
	}

	public boolean selfNeedsLayout()
	{
		return m_needsLayout;
	}

	public void setNeedsLayout(boolean needsLayout, boolean markParents)
	{
		m_needsLayout = needsLayout;
		// Clearing the own flag also clears the child and movement flags; setting it to true
		// leaves them unchanged.
		if (!needsLayout)
		{
			m_posChildNeedsLayout = false;
			m_normalChildNeedsLayout = false;
			m_needsPositionedMovementLayout = false;
		}
	}

	public void setChildNeedsLayout(boolean childNeedsLayout, boolean markParents)
	{

	}

	public void setNeedsPositionedMovementLayout()
	{

	}

	public IntRect boundingBox()
	{
		// Block children add their frame rect and inline children add their own recursive box;
		// children that are neither add nothing, and with no children the default IntRect is
		// returned.
		IntRect result = new IntRect();
		HTMLRenderElement n = this.firstHTMLElementChild();
		while (n != null)
		{
			if (n.isBlock())
				result.unite(n.frameRect());
			else if (n.isInline())
				result.unite(n.boundingBox());
			n = n.nextHTMLElementSibling();
		}
		return result;
	}

	/// 绘制子元素
	public void paint(PaintInfo paintInfo)
	{
		HTMLRenderElement n = firstHTMLElementChild();
		while (n != null)
		{
			// A hidden child is skipped together with its whole subtree.
			if (!n.hidden())
			{
				if (n.isHTMLRenderElement())
					n.paint(paintInfo);
			}
			n = n.nextHTMLElementSibling();
		}
	}

	/// 绘制焦点外框
	public void drawFocus(PaintInfo paintInfo)
	{

	}

	// 排版时更新 widget 的位置信息
	public void layout()
	{
		HTMLRenderElement cl = firstHTMLElementChild();
		// The same status object is shared with doLayout; SetCurrent is called before each child
		// so the status tracks the element being measured.
		MeasureStatus status = this.htmlDocument().measureStatus();
		while (cl != null)
		{
			status.SetCurrent(cl);
			cl.layoutIfNeeded();
			cl = cl.nextHTMLElementSibling();
		}
	}

	public void offset(int dx, int dy, boolean ismove)
	{
		// The body keeps its own offset but its descendants still shift. With ismove the delta is
		// added; otherwise every descendant is set to the same absolute (dx, dy).
		if (!isBody())
		{
			if (ismove)
				m_offsetPoint.move(dx, dy);
			else
			{
				m_offsetPoint.setX(dx);
				m_offsetPoint.setY(dy);
			}
		}
		HTMLRenderElement we = firstHTMLElementChild();
		while (we != null)
		{
			we.offset(dx, dy, ismove);
			we = we.nextHTMLElementSibling();
		}
	}

	public void doLayout(MeasureStatus status, CHcStyle aStyle,
			IntSize aDefaultSize, boolean aForceSize)
	{
		// Needs a parent render element; the clone keeps this method's changes off the parent's
		// content rect.
		IntRect parentRect = (IntRect) this.parentRenderElement()
				.contentRect().clone();

		THcAlign align = new THcAlign();
		align.ELeft = true;
		THcVAlign valign = new THcVAlign();
		valign.EVTop = true;

		/* 1) 换行测试 */
		if (aStyle.hasEClearLeft() || status.m_position.x() >= parentRect.right())
		{
			status.NewLine(false);
		}

		// The available area starts at the pen, e.g. parent width 300 and pen x 120 leave width
		// 180.
		IntRect displayRect = new IntRect(status.m_position.x(),
				status.m_position.y(),
				parentRect.width() - status.m_position.x(),
				parentRect.height() - status.m_position.y());

		/* 2) 位置确定 */
		if (aStyle.hasELeft())
		{
			int left = aStyle.m_left.GetRealValue(parentRect.width(), 0);
			displayRect.setLeft(parentRect.left() + left);
			EElementStateFixedX = true;
			EElementStateFixedY = true;
		}
		else if (aStyle.hasEAlign())
		{
			align = aStyle.m_align;
			displayRect.setLeft(parentRect.left());
			EElementStateFixedX = true;
		}
		else
		{
			if (aStyle.m_margins.GetAlign(align))
			{
				displayRect.setLeft(parentRect.left());
				EElementStateFixedX = true;
			}
		}

		if (aStyle.hasETop())
		{
			int top = aStyle.m_top.GetRealValue(parentRect.height(), 0);
			displayRect.setTop(parentRect.top() + top);
			EElementStateFixedX = true;
			EElementStateFixedY = true;
		}
		else if (aStyle.m_margins.GetVAlign(valign))
		{
			displayRect.setTop(parentRect.top());
			EElementStateFixedY = true;
		}

		/* 3) 设置外补丁 计算margins */
		TMargins margins = aStyle.m_margins.GetMargins(parentRect.size());
		if (margins.m_left > 0)
		{
			displayRect.setLeft(displayRect.left() + margins.m_left);
			displayRect.setWidth(displayRect.width() - margins.m_left);
		}
		if (margins.m_right > 0)
		{
			displayRect.setWidth(displayRect.width() - margins.m_right);
		}
		// The text Y position need updated after set the lineheight of
		// displayRect
		if (margins.m_top != 0)
		{
			displayRect.setTop(displayRect.top() + margins.m_top);
		}

		if (displayRect.bottom() < displayRect.top())
			displayRect.setHeight(0); // 如果高度小于0 则设置为0

		// If the left margin pushed the element past the parent's right edge, the status moves to
		// a new line.
		if (displayRect.left() >= parentRect.right())
		{
			status.NewLine(false); // 换行
		}

		int width;
		int height;
		// Unforced sizes resolve style width and height against the parent, falling back to the
		// default size. Forced sizes use the default, with the height replaced by the style line
		// height when one is set.
		if (!aForceSize)
		{
			if (aStyle.hasEWidth())
			{
				width = aStyle.m_width.GetRealValue(parentRect.width() // 计算宽度
						, displayRect.width());
			}
			else
			{
				// TODO 可以在这里处理 <IMG>
				width = aDefaultSize.width();
			}
			if (aStyle.hasEHeight())
			{
				height = aStyle.m_height.GetRealValue(parentRect.height() // 计算高度
						, displayRect.height());
			}
			else
			{
				height = aDefaultSize.height();
			}
		}
		else
		{
			width = aDefaultSize.width();
			height = aDefaultSize.height();
			if (aStyle.m_textstyle.hasELineHeight())
			{
				height = aStyle.m_textstyle.GetLineHeight(height);
			}
			else
			{
				height = aDefaultSize.height();
			}
		}

		// Second wrap: the element does not fit, the line already holds content and it is not
		// explicitly positioned, so the rect restarts at the new pen plus the left and top
		// margins.
		if (displayRect.left() + width > parentRect.right()
				&& status.m_position.x() != parentRect.left() && // 行开始未必一定在
																// parentRect
																// 的左便
				!aStyle.hasELeft() && !aStyle.hasETop())
		{
			status.NewLine(false);
			displayRect = new IntRect(status.m_position.x(),
					status.m_position.y(), displayRect.width(),
					displayRect.height());
			displayRect.setLeft(displayRect.left() + margins.m_left);
			displayRect.setTop(displayRect.top() + margins.m_top); // update the
																	// Y
																	// position
		}

		// Max-width scales height in proportion, e.g. width 400, height 300 and max 200 give
		// height (200/400)*300 = 150 and width 200.
		if (aStyle.hasEMaxWidth())
		{
			int maxwidth = aStyle.m_maxwidth.GetRealValue(parentRect.width(),
					width);
			if (maxwidth < width)
			{
				height = (int) (((float) maxwidth / width) * height);
				width = maxwidth;
			}
		}

		// 如果尚未确定位置 则在当前位置放下
		this.setSize(new IntSize(width, height));
		IntPoint p = (IntPoint) displayRect.location().clone();
		this.setLocation(p);

		this.contentRect().setSize(new IntSize(width, height));
		IntPoint p1 = (IntPoint) displayRect.location().clone();
		this.contentRect().setLocation(p1);

		// 如果不强制使用left/top 测试是否需要调整 Horiz Align/VAlign top/bottom/center
		if (align.ECenter)
		{
			int xoffset = this.x()
					+ status.NO_BELOW_ZERO_MINUS(parentRect.width(), width) / 2;
			this.setX(xoffset);
		}
		else if (align.ERight)
		{
			int xoffset = this.x() + parentRect.width() - width
					- margins.m_right;
			this.setX(xoffset);
		}

		if (valign.EVCenter)
		{
			int yoffset = this.y()
					+ status.NO_BELOW_ZERO_MINUS(parentRect.height(), height)
					/ 2;
			this.setY(yoffset);
		}
		else if (valign.EVBottom)
		{
			int yoffset = this.y() + parentRect.height() - height
					- margins.m_bottom;
			this.setY(yoffset);
		}

		m_lineNumber = status.LineNumber();
		// Distance from the line top (pen y) to the element's bottom plus the bottom margin, e.g.
		// pen y 40, y 50, height 20 and margin 5 give 35.
		m_lineHeight = this.y() + height - status.m_position.y()
				+ margins.m_bottom;

		/* 设置新位置 */
		if (!aStyle.hasELeft())
			status.m_position.setX(this.x() + width + margins.m_right);
		if (!aStyle.hasETop())
		{
			status.CurrentLineInfo().SetHeightIfGreater(m_lineHeight);
		}

		if (aStyle.hasEClearRight())
		{
			status.NewLine(false);
		}

		if (aStyle.hasEHidden())
		{
			EElementStateHidden = true;
		}

		// 进行一次Adjust 调整
		THcLineInfo lineInfo = this.htmlDocument().lineInfo(m_lineNumber); // lineHeight
		// check horiz adjust
		if (!this.hasEElementStateFixedX())
		{
			this.setX(this.x() + lineInfo.iXOffset);
		}
		if (!this.hasEElementStateFixedY())
		{
			if (m_lineVAlign.EVCenter)
			{
				this.setY(this.y() + (lineInfo.iHeight - m_lineHeight) / 2);
			}
			else if (m_lineVAlign.EVBottom)
			{
				this.setY(this.y() + lineInfo.iHeight - m_lineHeight);
			}
		}

	}

	public void layoutIfNeeded()
	{
		// Hidden elements are never laid out, even when flagged.
		if (needsLayout() && !hidden())
			layout();
	}

	public void repaint()
	{
		document().view().repaintRect(this.displayRect());
	}

	public void updateScrollBars()
	{
		boolean scrollable = false; // whether need scrollbar
		// Only overflow scroll or auto makes the element scrollable.
		if (m_style.Style().hasEOverflow()
				&& (m_style.Style().m_overflow == THcOverflow.EOverflowScroll || m_style
						.Style().m_overflow == THcOverflow.EOverflowAuto))
		{
			scrollable = true;
		}

		// The body always keeps a scrollbar, dimmed when it cannot scroll; other elements drop
		// theirs unless overflow is auto or scroll. Scroll also makes it always visible.
		if (scrollable || isBody())
		{
			if (m_scrollbar == null)
				m_scrollbar = new ScrollBar(this);
			if (m_style.Style().hasEScrollColor())
				m_scrollbar.m_color = m_style.Style().m_scrollcolor;
			if (m_style.Style().hasEScrollAlpha())
				m_scrollbar.m_alpha = m_style.Style().m_scrollalpha;
			m_scrollbar.setDimmed(!scrollable); // as Disable
			m_scrollbar
					.setAlwaysVisible(m_style.Style().m_overflow == THcOverflow.EOverflowScroll); // Always
																		// Show
		}
		else
		{
			// Dropping the scrollbar also makes isContainer return false.
			if (m_scrollbar != null)
				m_scrollbar = null;
		}
	}

	public int LineWrapMode()
	{
		return m_lineWrapMode;
	}

	public int contentWidth()
	{
		return m_contentRect.width();
	}

	public void setContentWidth(int dw)
	{
		m_contentRect.setWidth(dw);
	}

	public int x()
	{
		return m_frameRect.left();
	}

	public void drawFocusFrame(PaintInfo paintInfo)
	{
		Canvas gc = paintInfo.gc;

		// The focus frame is the display rect grown by inflate(3), stroked as an anti-aliased
		// rounded rectangle with corner radius 5.
		IntRect rect = (IntRect) displayRect().clone();
		rect.inflate(3);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);// 设置空心
		paint.setColor(0xff0278FC);
		Rect crect = new Rect(rect.left(), rect.top(), rect.right(),
				rect.bottom());

		RectF rectf = new RectF(crect);

		gc.drawRoundRect(rectf, 5, 5, paint);
	}

	/**
	 * 判定当前的HTMLRenderElement 是一个booklet 还是普通Div
	 */
	public boolean isContainer()
	{
		// True only for block elements that kept a scrollbar after updateScrollBars.
		return m_block && m_scrollbar != null;
	}

	public ScrollBar scrollbar()
	{
		return m_scrollbar;
	}

	/**
	 * return true if need to draw
	 */
	public boolean visibleTest(IntRect rc)
	{
		// Drawn only when not hidden and its display rect meets rc.
		if (!hidden())
		{
			if (rc.intersects(displayRect()))
				return true;
		}
		return false;
	}

	public boolean hitTest(HitTestResult result)
	{
		// Children are tested only when the point lies inside this element's display rect. The
		// first child in sibling order that reports a hit wins; otherwise only a block element
		// claims the hit, so an inline element with no hit child returns false.
		if (!hidden() && displayRect().contains(result.point()))
		{
			// On the first pass, see if we hit a child.
			HTMLRenderElement n = this.firstHTMLElementChild();
			while (n != null)
			{
				if (n.hitTest(result))
					return true;
				n = n.nextHTMLElementSibling();
			}
			if (this.isBlock())
			{
				result.setTargetNode(this);
				return true;
			}
		}
		return false;
	}
}
