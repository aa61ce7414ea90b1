/*
 * Exercises menu, folder, counter, image map, link and meta elements. Each test parses page text
 * into a document whose http-equiv callback is overridden to record calls, lays it out in a
 * 320x480 view and paints it onto a white bitmap. setUp gives every test a fresh view, and a
 * temporary folder as the engine's temp path. parse runs the document through open, parsing,
 * finishParsing and layout in that fixed order, so display rectangles are ready when it returns.
 * The assertions check the popup node, pixel colours at element rectangles, property read-back and
 * which http-equiv pairs reached the document.
 */
package com.valdedex.webcore.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.alleto.MzBrowserView;
import com.valdedex.webcore.dom.EventType;
import com.valdedex.webcore.dom.KeyboardEvent;
import com.valdedex.webcore.page.WebSettings;
import com.valdedex.webcore.page.WebView;
import com.valdedex.webcore.platform.IntRect;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.ArrayList;

/** Images, maps, menus, folders, counters, links and metas, on page text laid out and painted without a server. */
@RunWith(RobolectricTestRunner.class)
public class HTMLElementsTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	/**
	 * Built fresh in setUp at 320x480; parse, paint and the layout calls in the tests all act on
	 * this one view.
	 */
	private WebView view;
	/**
	 * Holds one "key=value" string per processHttpEquiv call, in call order; JUnit makes a new
	 * instance per test, so the list starts empty each time.
	 */
	private final ArrayList<String> equivs = new ArrayList<String>();

	@Before
	public void setUp() {
		// The trailing separator is appended because the engine is handed a folder path; anything
		// it writes there goes away with the JUnit folder.
		WebSettings.setTempPath(temp.getRoot().getPath() + "/");
		// A Robolectric activity that has been set up supplies the context the MzBrowserView
		// needs; the tests keep only its WebView.
		view = new MzBrowserView(Robolectric.buildActivity(Activity.class).setup().get(), null).view();
		// 320x480 matches the bitmap size in paint, so one paint covers the whole view.
		view.resize(320, 480);
	}

	private HTMLDocument parse(String page) throws Exception {
		// The override records http-equiv pairs in equivs and does nothing else with them, so the
		// tests can see exactly which metas reached the document.
		HTMLDocument doc = new HTMLDocument(view) {
			@Override
			public void processHttpEquiv(String key, String value) {
				equivs.add(key + "=" + value);
			}
		};
		doc.setURL(new URL("http://blog.portal.example/mzp/mzindex.php"));
		// The steps follow the order in HTMLParserTest.parse; this version differs only by the
		// overridden document and by the layout at the end.
		doc.open(null);
		doc.setParsing(true);
		view.setDocument(doc);
		doc.parser().parse(page, doc, 0);
		doc.finishParsing();
		view.layout();
		return doc;
	}

	private Bitmap paint() {
		Bitmap bitmap = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The canvas starts opaque white, so any pixel the page leaves unpainted reads 0xFFFFFFFF,
		// which anInheritedTextBackgroundFillsOnlyTheCaptions checks near the bottom-right corner.
		canvas.drawColor(0xFFFFFFFF);
		view.paint(canvas, new IntRect(0, 0, 320, 480));
		return bitmap;
	}

	/**
	 * Takes element 0 of the list returned for a type id; it throws if the page has none, and the
	 * cast fails if that element is not an HTMLRenderElement.
	 */
	private static HTMLRenderElement first(HTMLDocument doc, HTMLElementTypeId type) {
		return (HTMLRenderElement) doc.getElementById(type).get(0);
	}

	@Test
	public void menusAndFoldersWithoutCaptionItemsOrItemStyleLayOutAndPaint() throws Exception {
		// The page has an empty folder before a div and three menus: the first has no caption, the
		// second has a caption and item-style but no items, the third has a caption and one item.
		HTMLDocument doc = parse("<folder></folder><div>inside</div><menu></menu>"
				+ "<menu caption=Empty item-style='color:#333'></menu>"
				+ "<menu caption=Plain><menuitem caption=One onclick='cmd://back'/></menu>");
		// This first paint, before any key, checks that menus without captions or items paint
		// without throwing.
		paint();
		// Index 2 is the third menu, "Plain", the only one with an item.
		HTMLMenuElement plain = (HTMLMenuElement) doc.getElementById(HTMLElementTypeId.EElementTypeMenu).get(2);
		doc.setFocusedNode(plain);
		// Key code 23 is Android's KEYCODE_DPAD_CENTER; pressed on the focused menu, it must make
		// that menu the document's popup node.
		plain.defaultEventHandler(new KeyboardEvent(EventType.KEYPRESS, 23));
		assertSame(plain, doc.popupNode());
		// With the menu open, two paints must give identical bitmaps, so painting the popup leaves
		// nothing behind that changes the next paint.
		assertTrue(paint().sameAs(paint()));
	}

	@Test
	public void anInheritedTextBackgroundFillsOnlyTheCaptions() throws Exception {
		// The counter, menu and folder all sit inside a link with a red background, which they
		// inherit for their text.
		HTMLDocument doc = parse("<a href=x style='background-color:#FF0000'><counter value=5></counter><menu caption=M>"
				+ "<menuitem caption=One onclick='cmd://back'/></menu><folder caption=F></folder></a>");
		HTMLRenderElement folder = first(doc, HTMLElementTypeId.EElementTypeFolder);
		HTMLMenuElement menu = (HTMLMenuElement) first(doc, HTMLElementTypeId.EElementTypeMenu);
		menu.defaultEventHandler(new KeyboardEvent(EventType.KEYPRESS, 23));
		Bitmap shot = paint();
		// The bottom-right corner lies outside every element, so the inherited red must not spread
		// over the page.
		assertEquals(0xFFFFFFFF, shot.getPixel(310, 470));
		// A point 13 right and 3 down from the folder's top-left corner must be red: its caption
		// takes the inherited background.
		assertEquals(0xFFFF0000, shot.getPixel(folder.displayRect().left() + 13, folder.displayRect().top() + 3));
		IntRect counter = first(doc, HTMLElementTypeId.EElementTypeCounter).displayRect();
		// One pixel in from the counter's top-right corner is red too.
		assertEquals(0xFFFF0000, shot.getPixel(counter.right() - 1, counter.top() + 1));
		IntRect caption = menu.displayRect();
		assertEquals(0xFFFF0000, shot.getPixel(caption.left() + caption.width() / 2, caption.top() + 1));
		// One pixel below the caption's left edge is also red; the menu was opened before
		// painting.
		assertEquals(0xFFFF0000, shot.getPixel(caption.left() + 1, caption.bottom() + 1));
	}

	@Test
	public void counterIntervalAndLinkHrefReadBack() throws Exception {
		// interval=10 must read back as "1000", a hundred times the attribute value.
		HTMLDocument doc = parse("<counter value=90 interval=10></counter>");
		assertEquals("1000", first(doc, HTMLElementTypeId.EElementTypeCounter).getProperty("interval", ""));
		// The link is built directly, not parsed, yet its relative href still resolves against the
		// document URL set in parse: css/site.css replaces the page file name in the path.
		HTMLLinkElement link = new HTMLLinkElement("link", doc);
		link.setProperty("href", "css/site.css");
		assertEquals("http://blog.portal.example/mzp/css/site.css", link.getProperty("href", ""));
		// a style sheet link without href asks for nothing
		parse("<link rel=stylesheet type=text/css><p>x</p>");
	}

	@Test
	public void focusedImageWithoutFocusSrcAndItsMapAreaLayOut() throws Exception {
		// focusing=1 is set with no focus source; the image must still lay out once focused, and
		// its map area is placed relative to it.
		HTMLDocument doc = parse("<img usemap=nav focusing=1>"
				+ "<map id=nav><area shape=rect coords='0,0,60,40' href='cmd://back'></map>");
		HTMLImageElement img = (HTMLImageElement) first(doc, HTMLElementTypeId.EElementTypeImg);
		// Focus is forced through the state field rather than by events; the image is then marked
		// for layout, and the view laid out again so the focused path runs.
		img.EElementStateInFocus = true;
		img.setNeedsLayout(true, true);
		view.layout();
		HTMLRenderElement area = first(doc, HTMLElementTypeId.EElementTypeArea);
		// The area shares the image's x, and its size comes from coords 0,0,60,40: 60 wide and 40
		// tall.
		assertEquals(img.x(), area.x());
		assertEquals(60, area.width());
		assertEquals(40, area.height());
	}

	@Test
	public void metaHttpEquivWithContentReachesTheDocument() throws Exception {
		// Both metas are added after parsing, straight into the head, so any processHttpEquiv call
		// comes from addChild.
		HTMLDocument doc = parse("<p>x</p>");
		HTMLMetaElement named = new HTMLMetaElement("meta", doc);
		// This meta has a name but no http-equiv, so it must add nothing to equivs.
		named.setName("keywords");
		doc.head().addChild(named);
		HTMLMetaElement refresh = new HTMLMetaElement("meta", doc);
		refresh.setHttpEquiv("refresh");
		refresh.setContent("5");
		doc.head().addChild(refresh);
		// There is exactly one entry: the refresh meta, added after its content was set, reached
		// processHttpEquiv once, and the named meta did not.
		assertEquals("[refresh=5]", equivs.toString());
	}
}
