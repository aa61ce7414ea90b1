/*
 * Exercises the web engine's helpers on small fixed input: text cleanup and entity decoding in
 * HcUtils, background and border drawing onto a bitmap, rectangle and colour helpers, cache paths,
 * element defaults, child removal, URL resolution against a linked sheet, focus after write, and
 * MyTimer restarting. setUp points the engine's temp path at the test folder and builds a 320 by
 * 480 view, because the drawing and write tests need both. The tile test writes a PNG under the
 * md5 of its URL in that folder so the background loader finds it locally.
 */
package com.valdedex.webcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.alleto.MzBrowserView;
import com.valdedex.webcore.css.CHcStyle;
import com.valdedex.webcore.css.THcBackgroundPosition;
import com.valdedex.webcore.css.THcImageLocation;
import com.valdedex.webcore.css.THcLocationType;
import com.valdedex.webcore.dom.Document;
import com.valdedex.webcore.dom.Element;
import com.valdedex.webcore.page.WebSettings;
import com.valdedex.webcore.page.WebView;
import com.valdedex.webcore.platform.HcUtils;
import com.valdedex.webcore.platform.IntRect;
import com.valdedex.webcore.platform.IntSize;
import com.valdedex.webcore.platform.MyTimer;
import com.valdedex.webcore.platform.OntimerListener;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.TimerTask;

/** The engine's document, style and platform helpers, on plain input. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
	/**
	 * The folder holds the temp path and the cache folder for these tests.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private WebView view;

	@Before
	public void setUp() {
		// The path ends with a slash, and the tile is written directly in this folder under its
		// hashed name.
		WebSettings.setTempPath(temp.getRoot().getPath() + "/");
		// A real view is built from a plain activity so write has a document to work on.
		view = new MzBrowserView(Robolectric.buildActivity(Activity.class).setup().get(), null).view();
		view.resize(320, 480);
	}

	@Test
	public void textKeepsWordsApartAndUnknownEntities() {
		// A newline between words turns into one space instead of being removed.
		assertEquals("a b", HcUtils.TrimRedundant("a\nb"));
		// Hex and decimal character references both decode; "&#z;" and a bare ampersand stay as
		// they are.
		assertEquals("AA&#z; AT&T says; ok", HcUtils.DecodeHttpCharacters("&#x41;&#65;&#z; AT&T says; ok"));
	}

	@Test
	public void backgroundsFillTheirOwnBox() throws Exception {
		Bitmap page = Bitmap.createBitmap(60, 10, Bitmap.Config.ARGB_8888);
		CHcStyle round = new CHcStyle();
		round.EBackColor = round.ECorner = true;
		round.m_backcolor.m_rgb = Color.RED;
		round.m_corner = new IntSize(4, 4);
		// The box is 20 by 10 with 4-pixel corners, so the point (10, 5) is well inside the
		// rounded fill.
		HcUtils.DrawBackgroundAndBorders(null, new Canvas(page), new IntRect(0, 0, 20, 10), round);
		assertEquals(Color.RED, page.getPixel(10, 5));

		// four colours side by side: the second pair fills the right half
		CHcStyle gradient = new CHcStyle();
		gradient.EGradient = true;
		gradient.m_gradient.m_mode = 0;
		gradient.m_gradient.m_colorcount = 4;
		gradient.m_gradient.m_colors = new int[] { Color.RED, Color.RED, Color.BLUE, Color.BLUE };
		// With four colours over 20 pixels, x = 15 falls in the right half, which the blue pair
		// fills.
		HcUtils.DrawBackgroundAndBorders(null, new Canvas(page), new IntRect(0, 0, 20, 10), gradient);
		assertEquals(Color.BLUE, page.getPixel(15, 5));

		THcBackgroundPosition position = new THcBackgroundPosition();
		position.m_align.ERight = true;
		// Clear resets the alignment flags that were set before it.
		position.Clear();
		assertFalse(position.m_align.ERight);

		// a 5x5 tile repeated across x = 30..50 only
		String url = "http://blog.portal.example/mzp/img/tile.png";
		Bitmap tile = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
		tile.eraseColor(Color.GREEN);
		// The file name is the md5 of the URL, which is how the loader finds the image in the temp
		// folder.
		try (FileOutputStream out = new FileOutputStream(new File(temp.getRoot(), HcUtils.md5(url)))) {
			tile.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		THcImageLocation location = new THcImageLocation();
		location.m_filename = url;
		location.m_type = THcLocationType.ELTFileHttpBg;
		CHcStyle sheet = new CHcStyle();
		sheet.SetBackgroundImage(location);
		// The image and repeat-x flags are set on sheet and reach tiled only through Add.
		sheet.EBackImage = sheet.EBackRepeatX = true;
		CHcStyle tiled = new CHcStyle();
		tiled.Add(sheet);
		assertTrue(tiled.hasEBackRepeatX());
		page.eraseColor(Color.TRANSPARENT);
		// The box starts at x = 30 and is 20 wide, so the tile repeats only across 30 to 50.
		HcUtils.DrawBackgroundAndBorders(null, new Canvas(page), new IntRect(30, 0, 20, 10), tiled);
		assertEquals(Color.GREEN, page.getPixel(47, 2));
		// x = 2 and x = 52 fall outside the box, so repeat-x must stay within it and those pixels
		// stay transparent, 0.
		assertEquals(0, page.getPixel(2, 2));
		assertEquals(0, page.getPixel(52, 2));
	}

	@Test
	public void rectanglesAndBorderShades() {
		Rect r = new Rect(0, 0, 10, 10);
		// Intersects only tests for overlap: unlike Rect.intersect, it leaves r unchanged.
		assertFalse(HcUtils.Intersects(r, new Rect(20, 20, 30, 30)));
		assertTrue(HcUtils.Intersects(r, new Rect(5, 5, 15, 15)));
		assertEquals(new Rect(0, 0, 10, 10), r);
		// From grey 100, darker takes 30 off red and 20 off green and blue (70, 80, 80); lighter
		// adds the same amounts (130, 120, 120).
		assertEquals(Color.rgb(70, 80, 80), HcUtils.DarkerColor(Color.rgb(100, 100, 100)));
		assertEquals(Color.rgb(130, 120, 120), HcUtils.LighterColor(Color.rgb(100, 100, 100)));
	}

	@Test
	public void cacheNamesAndPaths() throws Exception {
		// The local cache name for an HTTP URL is a single file name with no slashes.
		assertFalse(HcUtils.ConvertToLocalPathFromHttp("http://blog.portal.example/mzp/img/bg").contains("/"));
		// The trailing slash is kept so paths under the cache folder join correctly.
		WebSettings.setCachePath(temp.getRoot().getPath() + "/cache/");
		assertFalse(HcUtils.ResolvePath("empty/"));
		assertTrue(new File(temp.getRoot(), "cache/page.txt").createNewFile());
		// ResolvePath answers false both for a name ending in a slash and for a file that exists
		// in the cache folder.
		assertFalse(HcUtils.ResolvePath("page.txt"));
	}

	@Test
	public void elementsAnswerDefaultsAndOnlyElementsHaveTags() {
		Element e = Element.create("p", null);
		// Unknown properties and styles return the default passed in.
		assertEquals(5, e.getProperty("value", 5));
		assertEquals(7, e.GetStyle("width", 7));
		// A Document is not an element, so it never matches a tag name.
		assertFalse(Document.create(null).hasTagName("body"));
	}

	@Test
	public void removedChildrenAreTold() {
		// A one-element array acts as a counter the anonymous subclass can change.
		int[] told = { 0 };
		Element parent = Element.create("div", null);
		parent.appendChild(new Element("p", null, null) {
			@Override
			public void removedFromDocument() {
				told[0]++;
			}
		}, 0);
		parent.removeChildren();
		// removeChildren tells each removed child once, so one child gives one call.
		assertEquals(1, told[0]);
	}

	@Test
	public void linkedSheetUrlsResolveAgainstTheSheet() throws Exception {
		Document doc = Document.create(null);
		doc.m_linkHref = "http://blog.portal.example/mzp/css/site.css";
		// Relative URLs resolve against the linked sheet's location, so "../" climbs from the css
		// folder to mzp.
		assertEquals("http://blog.portal.example/mzp/img/bg.png", doc.completeURL("../img/bg.png").toString());
		assertEquals("http://blog.portal.example/mzp/css/img/a.png", doc.completeURL("img/a.png").toString());
		// An absolute URL comes back unchanged.
		assertEquals("http://game.example/a.png", doc.completeURL("http://game.example/a.png").toString());
	}

	@Test
	public void writeFocusesTheFirstLink() {
		view.write("<div>text</div><a href=http://game.example/>game</a>");
		// The div comes first, yet focus goes to the anchor, the first link in the written markup.
		assertEquals("a", ((Element) view.document().focusedNode()).tagName());
	}

	@Test
	public void restartReplacesTheRunningTask() throws Exception {
		MyTimer timer = new MyTimer(new OntimerListener() {
			public void ontimer() {
			}
		});
		// mTask is private, so reflection is the only way to reach the scheduled task.
		Field task = MyTimer.class.getDeclaredField("mTask");
		task.setAccessible(true);
		// Long periods keep the task from firing during the test.
		timer.start(60000, 60000);
		TimerTask first = (TimerTask) task.get(timer);
		timer.start(60000, 60000);
		// cancel answers false for a task that was cancelled already
		assertFalse(first.cancel());
		// Stopping cancels the remaining task so nothing stays scheduled after the test.
		timer.stop();
	}
}
