/*
 * Hosts one HTML document for display and input, and forwards repaint requests to a WebViewClient.
 * It owns the loader, command controller, back/forward list, progress tracker and helper.
 * Navigation ends in setDocument, which detaches the old document and attaches the new one, and
 * repaint runs layout first when the body reports it needs it. Key and mouse handlers move focus
 * among focusable nodes and scroll the body through its scrollbar. A fling starts a repeating
 * timer whose ticks keep scrolling until the slide helper stops sliding. Fonts are cached by match
 * code for reuse.
 */
package com.valdedex.webcore.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.widget.EditText;

import com.valdedex.webcore.css.THcTextStyle;
import com.valdedex.webcore.dom.Document;
import com.valdedex.webcore.dom.EventType;
import com.valdedex.webcore.dom.HitTestResult;
import com.valdedex.webcore.dom.KeyboardEvent;
import com.valdedex.webcore.dom.MouseEvent;
import com.valdedex.webcore.dom.Node;
import com.valdedex.webcore.html.HTMLBodyElement;
import com.valdedex.webcore.html.HTMLDocument;
import com.valdedex.webcore.html.HTMLElement;
import com.valdedex.webcore.html.HTMLHelper;
import com.valdedex.webcore.html.HTMLRenderElement;
import com.valdedex.webcore.html.PaintInfo;
import com.valdedex.webcore.loader.ProgressTracker;
import com.valdedex.webcore.loader.WebLoader;
import com.valdedex.webcore.platform.Font;
import com.valdedex.webcore.platform.IntPoint;
import com.valdedex.webcore.platform.IntRect;
import com.valdedex.webcore.platform.MyTimer;
import com.valdedex.webcore.platform.OntimerListener;
import com.valdedex.webcore.platform.ScrollBar;
import com.valdedex.webcore.platform.SlideHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class WebView implements OntimerListener {
	private	WebViewClient			 m_client;
	private	WebLoader				 m_loader;
	private CommandController 		 m_command;
	private HTMLDocument 			 m_doc;
	private IntRect					 m_rect;
	private BackForwardList 	 	 m_backForwardList;
	private ProgressTracker 	 	 m_progress;
	private HTMLHelper		   		 m_helper;
	private boolean					 m_scrolling = false;
	private MyTimer					 m_slideTimer;
	private Bitmap					 m_offScreenBitmap;
	/**
	 * Static: each new WebView overwrites it, so it holds the context of the most recently
	 * constructed view.
	 */
	public static Context			 m_context;
	private Canvas					 m_canvas;
	public EditText					 m_edit;
	/**
	 * Searched linearly by match code in getFont; entries are appended and never removed.
	 */
	private ArrayList<FontCacheItem> m_fontCache = new ArrayList<FontCacheItem>();
	public Bitmap m_errorImage;
	public Bitmap m_loadingImage;
	public Bitmap mcheckBox;
	private String mUpLoadFilePath;
	/**
	 * The initial frame sits at 0,0 with the size of the client's window rect, so the client must
	 * already answer windowRect(). The helper is also published as HTMLHelper.staticHelper, so
	 * constructing another view replaces that shared helper.
	 */
	public WebView(Context context, WebViewClient client) {
		m_doc = null;
		m_context = context;
		m_client = client;
		m_loader = new WebLoader(this);
		m_command = new CommandController(this);
		m_rect = new IntRect(0, 0, client.windowRect().width(), client.windowRect().height());
		m_backForwardList = new BackForwardList(this);
		m_progress = new ProgressTracker(this);
		m_helper = new HTMLHelper();
		HTMLHelper.staticHelper = m_helper;
		HTMLHelper.staticHelper.init(this);
		m_slideTimer = new MyTimer(this);
		m_edit = new EditText(m_context);
		mUpLoadFilePath = new String();
		
	}
	/**
	 * A malformed URL only prints its stack trace and returns false, and any current load keeps
	 * running. Otherwise the load in progress is stopped before the new one starts.
	 */
	public boolean openURL(String url) {
		URL u = null;
		try {
			u = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} 
		if (u==null)
			return false;
		stopLoading();	
		m_loader.loadURL(u, 0);
		return true;
	}
	public void stopLoading() {
		m_loader.stopLoading();
	}
	public void reload() {
		stopLoading();
		m_loader.reload();
	}
	/**
	 * The target item is read before the list moves, so the page shown is the one backItem()
	 * named. When nothing is behind, it returns false and changes nothing.
	 */
	public boolean goBack() {
		HistoryItem item = m_backForwardList.backItem();
		if ( item != null ) {
			m_backForwardList.goBack();
			goToItem(item);
			return true;
		}
		return false;
	}
	/**
	 * Shows the item's stored document directly, without loading it again, then repaints, which
	 * runs layout first if the body needs it.
	 */
	public void goToItem(HistoryItem item) {
		setDocument(item.document());
		repaint();
	}
	public boolean goForward() {
		HistoryItem item = m_backForwardList.forwardItem();
		if ( item != null ) {
			m_backForwardList.goForward();
			goToItem(item);
			return true;
		}
		return false;
	}
	public IntRect frameRect() { return m_rect; }
	/**
	 * Width and height come from the arguments, but left and top come from the client's window
	 * rect. Marking the body dirty makes the following repaint run layout.
	 */
	public void resize(int w, int h) {
		Rect rc = m_client.windowRect();
		m_rect.setLeft(rc.left);
		m_rect.setTop(rc.top);
		m_rect.setWidth(w);
		m_rect.setHeight(h);	
		setNeedsLayout(true);
		repaint();
	}
	/**
	 * Ignores requests while there is no document or it is still parsing. Unlike repaint(IntRect),
	 * it does not run layout first.
	 */
	public void repaintRect(IntRect rect) {
		if ( m_doc != null && !m_doc.parsing() )
			m_client.repaint(rect);
	}
	public HTMLDocument htmlDocument() { return m_doc; }
	public Document document() { return m_doc; }
	/**
	 * At most one document is attached at a time: the old one is detached before the swap, and the
	 * new one is attached only if it is not attached already. Passing null detaches the current
	 * document and leaves the view empty.
	 */
	public void setDocument(Document newDoc) {
		if ( m_doc != null && m_doc.attached() )
			m_doc.detach();
		m_doc = (HTMLDocument)newDoc;
		if ( m_doc != null && !m_doc.attached() )
			m_doc.attach();
	}
	/**
	 * Always builds a fresh document, so each call replaces the page rather than adding to it.
	 */
	public void write(String str) {
		setDocument(HTMLDocument.create(this));
		m_doc.write(str);
	}
	/**
	 * Needs m_offScreenBitmap to be non-null, which drawMe checks. Each call makes a new canvas,
	 * clears it to white, turns on anti-aliasing and bitmap filtering, then paints the whole
	 * frame.
	 */
	public void drawOffscreen() {
		m_canvas = new Canvas(m_offScreenBitmap);
		m_canvas.drawColor(Color.WHITE);
		m_canvas.setDrawFilter(new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		paint(m_canvas, m_rect);
		
	}
	/**
	 * Paints the body, then the focused node's frame, then any popup node, so a popup is drawn
	 * over both. Nothing is drawn without a body, and the focused and popup nodes must be
	 * HTMLRenderElements.
	 */
	public void paint(Canvas gc, IntRect rect) {
		HTMLDocument doc = m_doc;
		HTMLBodyElement body = null;
		if ( doc != null )
			body = doc.body();
		if ( body != null ) {					
			PaintInfo paintInfo = new PaintInfo(gc, rect);
			body.paint(paintInfo);
			if ( doc.focusedNode() != null ) {
				HTMLRenderElement e = (HTMLRenderElement)doc.focusedNode();
				e.drawFocusFrame(paintInfo);
			}
			if ( doc.popupNode() != null ) {
				HTMLRenderElement e = (HTMLRenderElement)doc.popupNode();
				e.paint(paintInfo);
			}
		}
	}
	/**
	 * Skipped while the document is parsing. Style is updated before measuring, the focusable-node
	 * list is rebuilt after layout so it reflects the new positions, and updateScroll then
	 * reapplies the scroll position to the laid-out content.
	 */
	public void layout() {
		if ( m_doc != null && !htmlDocument().parsing() ) {
			htmlDocument().updateStyleIfNeeded();
			htmlDocument().measureStatus().layout(htmlDocument());
			htmlDocument().updateFocusableNodes();
			updateScroll();
		}
	}
	public void clear() {
	}
	public void setNeedsLayout(boolean layout) {
		HTMLBodyElement element = null;
		if ( m_doc != null )
			element = m_doc.body();
		if ( element != null )
			element.setNeedsLayout(layout, true);
	}
	public boolean needsLayout() {
		HTMLBodyElement body = null;
		if ( m_doc != null )
			body = m_doc.body();
		return (body != null ? body.needsLayout() : false);
	}
	public WebLoader loader() { return m_loader; }
	public CommandController command() { return m_command; }
	public BackForwardList backForwardList() { return m_backForwardList; }
	public ProgressTracker progress() { return m_progress; }
	public WebViewClient client() { return m_client; }
	public HTMLHelper helper() { return m_helper; }
	public void drawMe() {
		if ( m_offScreenBitmap != null )
			drawOffscreen();	
	}
	public void setFocusTo(HTMLElement element) {
	}
	/**
	 * Needs a document with a body. After the jump to position 0, focus moves to whatever
	 * nextFocusableNode returns for null.
	 */
	public void scrollToTop() {
		HTMLBodyElement e = m_doc.body();
		if ( e.isContainer() ) {
			e.scrollbar().setPos(0);
			quickScroll(e);				
			m_doc.setFocusedNode(m_doc.nextFocusableNode(null));
		}
	}
	public void scrollToBottom() {
		HTMLBodyElement e = m_doc.body();
		if ( e.isContainer() ) {
			e.scrollbar().setPos(e.scrollbar().maxPos());
			quickScroll(e);
		}
	}
	/**
	 * Aligns the element's top with the body's top. For example, element top 450 and body top 50
	 * give position 400, which quickScroll then adjusts.
	 */
	public void scrollToView(HTMLElement element) {
		HTMLBodyElement e = m_doc.body();
		if ( element != null && e.isContainer() ) {
			e.scrollbar().setPos(((HTMLRenderElement)element).frameRect().top() - e.frameRect().top());
			quickScroll(e);
		}
	}
	/**
	 * Needs m_doc to be non-null. It shifts the body up by the scrollbar's real position and
	 * repaints the whole frame.
	 */
	public void updateScroll() {
		HTMLBodyElement e = m_doc.body();
		if ( e != null ) {
			ScrollBar scrollbar = e.scrollbar();
			int realPos = scrollbar.realPos();
			e.offset(0, -realPos, false);
			m_client.repaint(m_rect);
		}
	}
	public void measureTextContinued() {
	}
	/**
	 * On a miss, the font is created from the style and cached, so all styles with the same match
	 * code share one Font.
	 */
	public Font getFont(THcTextStyle textStyle) {
		int matchCode = textStyle.FontMatchCode();
		int size = m_fontCache.size();
		for ( int i = 0; i < size; ++i ) {
			if ( m_fontCache.get(i).m_matchCode == matchCode )
				return m_fontCache.get(i).m_font;
		}
		Font font = textStyle.CreateFont();
		FontCacheItem item = new FontCacheItem(font, matchCode);
		m_fontCache.add(item);
		return font;
	}
	public void repaint() {
		if ( needsLayout() )
			layout();
		m_client.repaint(m_rect);	
	}
	public void repaint(IntRect rect) {
		if ( needsLayout() )
			layout();
		m_client.repaint(rect);
	}
	/**
	 * Callers set the scrollbar position first. realPos is read before and after adjustScrollPos;
	 * for example, 200 before and 180 after gives a delta of 20.
	 */
	protected void quickScroll(HTMLElement element) {
		HTMLRenderElement container = (HTMLRenderElement)element;
		if ( container.isContainer() ) {
			ScrollBar scrollbar = container.scrollbar();
			int realPos = scrollbar.realPos();
			scrollbar.adjustScrollPos();
			// move the content by how far the clamped scroll position changed
			int delta = realPos-scrollbar.realPos();
			container.offset(0, delta, true);
			scrollbar.refresh();
			m_client.repaint(m_rect);
		}
	}
	/**
	 * A positive delta asks about scrolling down, which is true unless the position is already
	 * maxPos. A negative delta asks about scrolling up, which is true unless the position is 0.
	 * Zero, a missing body or a non-container body give false, and m_doc must be non-null.
	 */
	public boolean canScroll(int delta) {
		HTMLBodyElement e = m_doc.body();
		if ( e == null || !e.isContainer() )
			return false;
		if ( delta > 0 )
			return (e.scrollbar().pos() != e.scrollbar().maxPos() ? true : false);
		else if ( delta < 0 )
			return (e.scrollbar().pos() != 0 ? true : false);
		else
			return false;
	}
	/**
	 * Sets m_scrolling so that handleMouseEvent swallows the next MOUSEUP as the end of a scroll
	 * instead of a click.
	 */
	public void scrollBy(int delta) {
		if ( m_doc != null ) {
			HTMLBodyElement e = m_doc.body();
			if ( e != null && e.isContainer() ) {
				e.scrollbar().setPos(e.scrollbar().pos()+delta);			
				quickScroll(e);
				m_scrolling = true;
			}
		}
	}
	/**
	 * A page is the frame height minus 10, for example 480 gives 470, so consecutive pages overlap
	 * slightly. When no further scroll is possible, focus jumps to the last node (down) or first
	 * node (up) instead. Otherwise focus moves to the first (down) or last (up) focusable node
	 * visible in a frame-sized rect at 0,0.
	 */
	public void scrollByPage(boolean down) {
		HTMLBodyElement e = m_doc.body();
		if ( e.isContainer() ) {
			int delta = m_rect.height()-10;
			if ( down ) {
				if ( !canScroll(delta) ) {
					m_doc.setLastFocusedNode();
					return;
				}
				scrollBy(delta);					
				Node node = m_doc.firstFocusableVisibleNode(new IntRect(new IntPoint(0, 0), m_rect.size()));
				if ( node != null )				  
					m_doc.setFocusedNode(node);
			}
			else {
				if ( !canScroll(-delta) ) {
					m_doc.setFirstFocusedNode();
					return;
				}					
				scrollBy(-delta);
				Node node = m_doc.lastFocusableVisibleNode(new IntRect(new IntPoint(0, 0), m_rect.size()));
				if ( node != null )										  
					m_doc.setFocusedNode(node);
			}
		}
	}
	public void ontimer() {
		if ( m_slideTimer.isActive() )
			slideTimerFired();
	}
	/**
	 * Each tick scrolls by the negated sliding() value. Once isSliding() turns false, the timer
	 * stops and m_scrolling is cleared.
	 */
	protected void slideTimerFired() {
		SlideHelper slide = helper().slideHelper();
		int offset = -slide.sliding();
		if ( !slide.isSliding() ) {
			m_slideTimer.stop();
			m_scrolling = false;
		}
		else
			scrollBy(offset);
	}
	public Bitmap offScreenBitmap() { return m_offScreenBitmap; }
	/**
	 * A negative result means r1 lies wholly above r2, and a positive one means wholly below. For
	 * overlapping rects, r1 starting and ending higher gives -1, and r1 starting higher but ending
	 * lower gives 1. Other cases give (r1.top-r2.top)-(r2.bottom-r1.bottom): r1 10..30 inside r2
	 * 0..40 gives 10-10 = 0, which the arrow-key handlers treat as the same line.
	 */
	public int compareLine(IntRect r1, IntRect r2) {
		if ( r1.bottom() <= r2.top() )
			return -1;
		else if ( r1.top() >= r2.bottom() )
			return 1;
		else if ( r1.intersects(r2) ) {
			if ( r1.top() < r2.top() && r1.bottom() < r2.bottom() )
				return -1;
			else if ( r1.bottom() > r2.bottom() && r1.top() < r2.top() )
				return 1;
			else
				return (r1.top()-r2.top())-(r2.bottom()-r1.bottom());
		}
		else
			return 0;
	}
	/**
	 * Walks from the hit element up through its parents, applying toNode() to each, until it finds
	 * a focusable node and focuses it. If no ancestor is focusable, focus is left unchanged; a
	 * miss clears focus.
	 */
	protected void handleMouseDown(MouseEvent event) {
		Node node = hitTest(new IntPoint(event.x(), event.y()));
		if ( node != null ) {
			while ( node != null && !(node = ((HTMLElement)node).toNode()).isFocusable() ) {
				node = node.parent();
			}
			if ( node != null ) {
				if ( node.isFocusable() )
					m_doc.setFocusedNode(node);
			}
		}
		else
			m_doc.setFocusedNode(null);
	}
	/**
	 * A click goes only to the node that is already focused, and only if the release point hits
	 * it.
	 */
	protected void handleMouseUp(MouseEvent event) {
		HTMLRenderElement focused = (HTMLRenderElement)m_doc.focusedNode();
		HitTestResult result = new HitTestResult(new IntPoint(event.x(), event.y()));
		if ( focused != null && focused.hitTest(result) ) {
			focused.dispatchMouseEvent(EventType.CLICK, event.x(), event.y());
		}
	}
	protected HTMLElement hitTest(IntPoint point) {
		HitTestResult result = new HitTestResult(point);
		if ( m_doc.hitTest(result) )
			return (HTMLElement)result.targetNode();
		else
			return null;
	}
	/**
	 * With no focus, the last focusable node visible in the frame gets focus. Otherwise the
	 * previous focusable node gets focus if it is visible; if not, the view scrolls up by 30 so
	 * repeated presses bring it into view.
	 */
	protected void handleKeyLeft() {
		if ( m_doc.focusedNode() == null ) {
			Node node = m_doc.lastFocusableVisibleNode(m_rect);
			m_doc.setFocusedNode(node);
		}
		else {
			Node n = m_doc.previousFocusableNode(m_doc.focusedNode());
			if ( n != null ) {
				HTMLRenderElement e = (HTMLRenderElement)n;
				if ( e.visibleTest(m_rect) )
					m_doc.setFocusedNode(n);
				else
					scrollBy(-30);
			}
			else 
				scrollBy(-30);
		}
	}
	/**
	 * Mirrors handleKeyLeft: the first visible node, or the next node, or a scroll down by 30.
	 */
	protected void handleKeyRight() {
		if ( m_doc.focusedNode() == null ) {
			Node node = m_doc.firstFocusableVisibleNode(m_rect);
			m_doc.setFocusedNode(node);
		}
		else {
			Node n = m_doc.nextFocusableNode(m_doc.focusedNode());
			if ( n != null ) {
				HTMLRenderElement e = (HTMLRenderElement)n;
				if ( e.visibleTest(m_rect) )
					m_doc.setFocusedNode(n);
				else
					scrollBy(+30);
			}
			else 
				scrollBy(+30);
		}
	}
	/**
	 * First skips previous focusable nodes on the current line (compareLine == 0) to reach the
	 * nearest line above. If that node starts to the right of the current one, it walks back along
	 * that line for the left edge closest to the current left. An exact match wins, and on
	 * stepping past to the left the nearer of the two wins, with ties to the left one. For
	 * example, left 100 with candidates at 140 and 70 gives x1 = 30 and x2 = 40, so 70 is chosen.
	 */
	protected void handleKeyUp() {
		if ( m_doc.focusedNode() != null ) {
			IntRect rc = ((HTMLRenderElement)m_doc.focusedNode()).frameRect();
			Node n = m_doc.previousFocusableNode(m_doc.focusedNode());
			while ( n != null ) {
				HTMLRenderElement e = (HTMLRenderElement)n;
				if ( compareLine(rc, e.frameRect()) != 0 )
					break;
				else
					n = m_doc.previousFocusableNode(n);
			}
			Node best = n;
			if ( n != null ) {
				IntRect rc2 = ((HTMLRenderElement)n).frameRect();
				if ( rc2.left() > rc.left() ) {
					while ( (n = m_doc.previousFocusableNode(n)) != null ) {
						HTMLRenderElement e = (HTMLRenderElement)n;
						if ( compareLine(rc2, e.frameRect()) == 0 ) {
							if ( e.frameRect().left() == rc.left() ) {
								best = n;
								break;
							}
							else if ( e.frameRect().left() < rc.left() ) {
								int x1 = rc.left()-e.frameRect().left();
								int x2 = ((HTMLRenderElement)best).frameRect().left()-rc.left();
								if ( x1 <= x2 )
									best = n;
								break;
							}
							else
								best = n;
						}
						else
							break;
					}
				}
			}
			// The chosen node gets focus only if it is visible; otherwise the view scrolls up by
			// 30 and focus stays where it was.
			if ( best != null ) {
				HTMLRenderElement e = (HTMLRenderElement)best;
				if ( e.visibleTest(m_rect) )
					m_doc.setFocusedNode(best);
				else
					scrollBy(-30);
			}
			else
				scrollBy(-30);
		}
		else {
			Node node = m_doc.lastFocusableVisibleNode(m_rect);
			m_doc.setFocusedNode(node);
		}
	}
	/**
	 * Mirrors handleKeyUp going down: it skips nodes on the current line, then picks the node on
	 * the next line whose left edge is closest to the current left. Because the comparison is x1 <
	 * x2, ties keep the node on the left.
	 */
	protected void handleKeyDown() {
		if ( m_doc.focusedNode() != null ) {
			IntRect rc = ((HTMLRenderElement)m_doc.focusedNode()).frameRect();
			Node n = m_doc.nextFocusableNode(m_doc.focusedNode());
			while ( n != null ) {
				HTMLRenderElement e = (HTMLRenderElement)n;
				if ( compareLine(rc, e.frameRect()) != 0 )
					break;
				else
					n = m_doc.nextFocusableNode(n);
			}
			Node best = n;
			if ( n != null ) {
				IntRect rc2 = ((HTMLRenderElement)n).frameRect();
				if ( rc2.left() < rc.left() ) {
					while ( (n = m_doc.nextFocusableNode(n)) != null ) {
						HTMLRenderElement e = (HTMLRenderElement)n;
						if ( compareLine(rc2, e.frameRect()) == 0 ) {
							if ( e.frameRect().left() == rc.left() ) {
								best = n;
								break;
							}
							else if ( e.frameRect().left() > rc.left() ) {
								int x1 = e.frameRect().left()-rc.left();
								int x2 = rc.left()-((HTMLRenderElement)best).frameRect().left();
								if ( x1 < x2 )
									best = n;
								break;
							}
							else
								best = n;
						}
						else
							break;
					}
				}
			}
			if ( best != null ) {
				HTMLRenderElement e = (HTMLRenderElement)best;
				if ( e.visibleTest(m_rect) )
					m_doc.setFocusedNode(best);
				else
					scrollBy(+30);
			}
			else
				scrollBy(+30);
		}
		else {
			Node node = m_doc.firstFocusableVisibleNode(m_rect);
			m_doc.setFocusedNode(node);
		}
	}
	/**
	 * BACK on KEYDOWN goes back in history, or asks the client to go home when nothing is behind.
	 * Everything else acts only on KEYPRESS: an open popup takes every key, the D-pad moves focus,
	 * MENU toggles the client's menu, and other keys go to the focused node. BACK on KEYPRESS does
	 * nothing.
	 */
	public void handleKeyEvent(KeyboardEvent event) {
		if ( m_doc == null )
			return;
		if ( event.keyCode() == KeyEvent.KEYCODE_BACK && event.type() == EventType.KEYDOWN) {
		    HistoryItem item = m_backForwardList.backItem();
		    if( item == null ){
		    	client().goHome();
		    }
		    else{
		    	goBack();
		    }
		}
		EventType et = event.type() ;
		if(et == EventType.KEYPRESS){
			if ( m_doc.popupNode() != null ) {
				m_doc.popupNode().defaultEventHandler(event);
			}
			else {
				switch ( event.keyCode() ) {
					case KeyEvent.KEYCODE_BACK:
						break;
					case KeyEvent.KEYCODE_DPAD_LEFT:
						handleKeyLeft() ;
						break;
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						handleKeyRight() ;
						break;
					case KeyEvent.KEYCODE_DPAD_UP:
						handleKeyUp() ;
						break;
					case KeyEvent.KEYCODE_DPAD_DOWN:
						handleKeyDown() ;
						break;
                    case KeyEvent.KEYCODE_MENU:
						client().openorcloseMenu() ;
						break;
					default:
						Node focusedNode = m_doc.focusedNode();
						if ( focusedNode != null ) {
							focusedNode.defaultEventHandler(event);
						}
						if ( event.defaultHandled() ) 
							return;
				}
			}
		}
	}
	/**
	 * A popup takes every mouse event. A MOUSEUP that ends a scroll only clears m_scrolling, so a
	 * drag or fling does not also click the focused node.
	 */
	public void handleMouseEvent(MouseEvent event) {
		if ( m_doc == null )
			return;
		if ( m_doc.popupNode() != null )
			m_doc.popupNode().defaultEventHandler(event);
		else {
			if ( event.type() == EventType.MOUSEDOWN ) {
				handleMouseDown(event);
			}
			else if ( event.type() == EventType.MOUSEUP ) {
				if ( !m_scrolling )
					handleMouseUp(event);
				else
					m_scrolling = false;
			}
		}
	}
	/**
	 * Velocity is divided by 10, for example 1500 gives 150. The direction flag is 1 when the
	 * second event is lower than the first, and the timer repeats at an interval of 50 so that
	 * ontimer drives the slide.
	 */
	public void handleFlingEvent(MouseEvent e1, MouseEvent e2, float velocityX, float velocityY) {
		if ( m_doc != null ) {
			SlideHelper slide = helper().slideHelper();
			slide.initSlide((int)(velocityY/10), (e1.y() < e2.y() ? 1 : 0));
			m_slideTimer.startRepeating(50);
		}
	}
	public Bitmap loadingImage(){
         return m_loadingImage;
	}
	public Bitmap errorImage(){
		return m_errorImage;

	}
	/**
	 * Pairs a created font with the match code it was made for.
	 */
	private class FontCacheItem {
		public Font m_font;
		public int m_matchCode;
		public FontCacheItem() {
			m_font = null;
			m_matchCode = 0;
		}
		public FontCacheItem(Font font, int code) {
			m_font = font;
			m_matchCode = code;
		}
	}
	/**
	 * Starts as an empty string; this class only stores it and returns it.
	 */
	public void setUpLoadFilePath(String filepath){
		mUpLoadFilePath = filepath;
	}
     public String getUpLoadFilePath(){
    	 return mUpLoadFilePath;
     }
}
