/*
 * Parses small pages through HTMLParserTest.parse into a 320x480 view, then checks text gathering,
 * line breaking, line placement, clipping and painting. pixels paints the whole view onto a white
 * bitmap and counts, within a band of rows, the pixels whose RGB value passes a predicate. Colours
 * are therefore asserted by count rather than at exact positions. Some tests reach directly into
 * the measure status or a text element's blocks.
 */
package com.valdedex.webcore.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.alleto.MzBrowserView;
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

import java.util.function.IntPredicate;

/** The engine's text and layout: pages parsed and laid out as WebLoader does, then painted. */
@RunWith(RobolectricTestRunner.class)
public class TextLayoutTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private WebView view;

	@Before
	public void setUp() {
		WebSettings.setTempPath(temp.getRoot().getPath() + "/");
		view = new MzBrowserView(Robolectric.buildActivity(Activity.class).setup().get(), null).view();
		view.resize(320, 480);
	}

	// pixels of the painted page within rows top..bottom that match
	private int pixels(int top, int bottom, IntPredicate match) {
		Bitmap bitmap = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(0xFFFFFFFF);
		view.paint(canvas, new IntRect(0, 0, 320, 480));
		int n = 0;
		for (int y = top; y < bottom; y++)
			for (int x = 0; x < 320; x++)
				if (match.test(bitmap.getPixel(x, y) & 0xFFFFFF)) n++;
		return n;
	}

	@Test
	public void innerTextIsTheTextWithinTheDiv() throws Exception {
		HTMLDocument doc = HTMLParserTest.parse(view, "<div><div id=d>ab<br>c<b>d</b></div></div><p>after</p>");
		// innertext joins the text of the div and its descendants with nothing for the <br>: "ab",
		// "c" and the bold "d" give "abcd", and the following p is left out.
		assertEquals("abcd", ((HTMLElement) doc.getElementById("d")).getProperty("innertext", ""));
	}

	@Test
	public void ruleIsDrawnAndHiddenChildIsNot() throws Exception {
		HTMLDocument doc = HTMLParserTest.parse(view, "<hr color=#0000ff><div>a<div style='visibility:hidden;background-color:#ff0000;height:20px'></div></div>");
		// y is the top of the body's first element, the rule.
		int y = doc.body().firstHTMLElementChild().frameRect().top();
		// Rows y-1 to y+1 must hold over 100 pixels with blue above 0xC0 and red below it, so the
		// rule takes its color attribute.
		assertTrue(pixels(y - 1, y + 2, c -> (c & 0xFF) > 0xC0 && c >> 16 < 0xC0) > 100);
		// No pixel may be strongly red, meaning red above 0xC0 with green and blue low, so the
		// hidden div's red background is never painted.
		assertEquals(0, pixels(0, 480, c -> c >> 16 > 0xC0 && (c & 0xFFFF) < 0x4040));
	}

	@Test
	public void textInOneStyleJoinsOneBlockAndItsBreaksShow() throws Exception {
		HTMLDocument doc = HTMLParserTest.parse(view, "<div>a<br><br>b</div>");
		HTMLTextElement text = (HTMLTextElement) doc.body().firstChild().firstChild();
		// Text, two breaks and more text, all in one style, make a single block.
		assertEquals(1, text.m_blockArray.size());
		// b is drawn on the second line
		assertTrue(text.boundingBox().bottom() > text.frameRect().top() + text.frameRect().height() / 2);
	}

	@Test
	public void newLineWithNoAlignmentPushedStartsANewLine() throws Exception {
		HTMLDocument doc = HTMLParserTest.parse(view, "<div>a</div>");
		MeasureStatus status = doc.measureStatus();
		// The measure status is pointed at the div's text element before a line is added.
		status.SetCurrent((HTMLElement) doc.body().firstChild().firstChild());
		int lines = status.m_lines.size();
		// NewLine(true) with no alignment pushed still starts a line: afterwards LineNumber equals
		// the line count taken before the call.
		status.NewLine(true);
		assertEquals(lines, status.LineNumber());
	}

	@Test
	public void divWithTopOffsetLeavesTheLineToWhatFollows() throws Exception {
		HTMLDocument doc = HTMLParserTest.parse(view, "<div style='top:100px;height:20px'>a</div><div id=b>b</div>");
		// The first div's 100px top offset must not push the second div down, so b's top stays
		// above 100.
		assertTrue(((HTMLRenderElement) doc.getElementById("b")).frameRect().top() < 100);
	}

	@Test
	public void singleLineTextIsCutAtItsParentAndFillsOnlyItsOwnBackground() throws Exception {
		HTMLParserTest.parse(view, "<div style='background-color:#0000ff;height:20px'></div>"
				+ "<div line-wrap=scroll style='width:60px'><span style='background-color:#ff0000'>hello wonderful world</span></div>");
		// The 20px blue div fills rows 2 to 21 across the width, which gives well over 1000 blue
		// pixels.
		assertTrue(pixels(2, 22, c -> c == 0x0000FF) > 1000);
		// The rows below need dark pixels with little red, the text, while the span's red
		// background must not take over the line.
		assertTrue(pixels(22, 48, c -> c >> 16 < 0x60) > 20);
	}

	@Test
	public void styleSetOnATextElementGoesToItsFirstBlock() throws Exception {
		HTMLDocument doc = HTMLParserTest.parse(view, "");
		// A text element made by the factory, not by parsing, still has a first block to take
		// style.
		HTMLTextElement text = (HTMLTextElement) HTMLElementFactory.createHTMLElement("text", doc);
		text.setProperty("style", "color:#ff0000");
		// The single property style.font-weight adds to the colour set before rather than
		// replacing it.
		text.setProperty("style.font-weight", "bold");
		assertTrue(text.m_blockArray.get(0).m_style.EColor && text.m_blockArray.get(0).m_style.EBold);
	}
}
