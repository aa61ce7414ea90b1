/*
 * Checks what the HTML parser builds from page text. It covers text blocks with collapsed
 * whitespace and decoded entities, the placement of head and body, recovery from unclosed and
 * misnested tags, style sheet rules with the static parse helpers, and form controls. The static
 * parse is the shared entry point, also used by TextLayoutTest. It creates a document for the
 * view, sets its URL, opens it and marks it parsing, attaches it to the view, parses the whole
 * string in one call and finishes parsing, but runs no layout. text flattens a text element's
 * blocks into one string, so an assertion sees both the words and the line breaks.
 */
package com.valdedex.webcore.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alleto.MzBrowserView;
import com.valdedex.webcore.css.CHcStyle;
import com.valdedex.webcore.css.THcColor;
import com.valdedex.webcore.css.THcLength;
import com.valdedex.webcore.dom.Node;
import com.valdedex.webcore.page.WebSettings;
import com.valdedex.webcore.page.WebView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.ArrayList;

/** The parser's rules, on page text parsed the way WebLoader does, without a server. */
@RunWith(RobolectricTestRunner.class)
public class HTMLParserTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private WebView view;

	@Before
	public void setUp() {
		WebSettings.setTempPath(temp.getRoot().getPath() + "/");
		view = new MzBrowserView(Robolectric.buildActivity(Activity.class).setup().get(), null).view();
		view.resize(320, 480);
	}

	/** The page parsed into a new document of the view, as WebLoader does. */
	static HTMLDocument parse(WebView view, String page) throws Exception {
		// create is declared with a wider return type, hence the cast; its document keeps the
		// engine's own http-equiv handling.
		HTMLDocument doc = (HTMLDocument) HTMLDocument.create(view);
		doc.setURL(new URL("http://blog.portal.example/mzp/mzindex.php"));
		doc.open(null);
		doc.setParsing(true);
		view.setDocument(doc);
		doc.parser().parse(page, doc, 0);
		// Unlike HTMLElementsTest.parse, nothing here calls view.layout.
		doc.finishParsing();
		return doc;
	}

	// the texts of a text element's blocks, one string a block, breaks as "|"
	private static String text(Node n) {
		StringBuilder s = new StringBuilder();
		// After each string of each block a "/" is added, and an empty string, which is what a
		// break leaves, prints as "|"; so a, a break and e in one block give "a/|/e/".
		for (HTMLTextElement.CTextBlock b : ((HTMLTextElement) n).m_blockArray)
			for (String t : b.m_textArray)
				s.append(t.length() == 0 ? "|" : t).append("/");
		return s.toString();
	}

	@Test
	public void entitiesAndWhitespaceCollapseInTextBlocks() throws Exception {
		// Runs of spaces, the tab and the newline with its indent collapse to single spaces. The
		// character entities decode, &nbsp; ends up as a plain space, and an unknown entity stays
		// as written. Both <br> and <br/> give an empty string.
		HTMLDocument doc = parse(view, "<p>a  &lt;b&gt; &amp;\t&#65;&nbsp;c\n  d<br>e<br/>&unknown;</p>");
		// The body's first child is the p, and its first child is the one text element holding all
		// of it.
		assertEquals("a <b> & A c d/|/e/|/&unknown;/", text(doc.body().firstChild().firstChild()));
	}

	@Test
	public void headGetsTitleStyleAndLinksAndBodyIsMadeWhenMissing() throws Exception {
		// There is no html, head or body tag: title and style must go into an implied head, and
		// the trailing text into an implied body.
		HTMLDocument doc = parse(view, "<title>Home &amp; more</title><style>p{color:#123456}</style>"
				+ "<script>document.write('<b>x</b>')</script><!-- <div>gone</div> -->text");
		assertEquals("Home & more", doc.title());
		Node html = doc.documentElement();
		assertSame(doc.head(), html.firstChild());
		assertSame(doc.body(), html.firstChild().nextSibling());
		// The body holds only the text, so neither the script's written <b> nor the commented div
		// became a node.
		assertEquals("text/", text(doc.body().firstChild()));
		assertSame(null, doc.body().firstChild().nextSibling());
		// The rule p{color:#123456} is found by tag with no class, and its colour reads back with
		// full alpha.
		assertEquals(0xFF123456, doc.getStyle("p", "", 0, 0).m_textstyle.m_color.Rgb());
	}

	@Test
	public void unclosedAndMisnestedTagsCloseWhereTheirParentCloses() throws Exception {
		// The second <p> closes the first. The first </div> closes inner and the second closes
		// outer together with the open p, so inner ends as the last child of the second p, not
		// inside the span.
		HTMLDocument doc = parse(view, "<body><div id=outer><p>one<p>two<span>s<div id=inner>x</div></div>"
				+ "<b>bold <i>both</b> plain<blink>hi</blink><custom/><li>a<li>b</body>");
		HTMLElement outer = (HTMLElement) doc.getElementById("outer");
		HTMLElement p1 = (HTMLElement) outer.firstChild();
		HTMLElement p2 = (HTMLElement) p1.nextSibling();
		assertEquals("p", p2.tagName());
		assertEquals("one/", text(p1.firstChild()));
		assertSame(doc.getElementById("inner"), p2.lastChild());
		assertSame(null, p2.nextSibling());
		// after the div: bold, bold italic, plain; the unknown tags keep their text
		Node after = outer.nextSibling();
		ArrayList<HTMLTextElement.CTextBlock> blocks = ((HTMLTextElement) after).m_blockArray;
		// </b> also closes the open <i>, so "plain" is neither bold nor italic and loses its
		// leading space; <blink> and <custom/> add no element of their own.
		assertEquals("bold /both/plain/hi/", text(after));
		assertTrue(blocks.get(0).m_style.EBold && !blocks.get(0).m_style.EItalics);
		assertTrue(blocks.get(1).m_style.EBold && blocks.get(1).m_style.EItalics);
		assertFalse(blocks.get(2).m_style.EBold || blocks.get(2).m_style.EItalics);
		// <li> closes the open <li>: two siblings
		assertEquals("a/", text(after.nextSibling().firstChild()));
		assertEquals("b/", text(after.nextSibling().nextSibling().firstChild()));
	}

	@Test
	public void styleSheetSelectorsAndValues() throws Exception {
		HTMLDocument doc = parse(view, "<style>/* c */ p.note, .all { color:#f00 ; margin:1px 2 3px auto;"
				+ " width:50%; border:2 dashed #00f } input[type=text]:focus{background-color:#abc; filter:gradient#fff,#000,1}"
				+ " #id, div a, a:visited, input[type=image] { color:green }"
				+ "</style>");
		// The upper-case P still matches the p.note rule, so tag names match regardless of case.
		CHcStyle note = doc.getStyle("P", "note", 0, 0);
		assertEquals(0xFFFF0000, note.m_textstyle.m_color.Rgb());
		// margin:1px 2 3px auto runs top, right, bottom, left: 1, then the unitless 2 and, last,
		// auto on the left.
		assertEquals(1, note.m_margins.m_top.m_value);
		assertEquals(2, note.m_margins.m_right.m_value);
		assertEquals(THcLength.ELenVTAuto, note.m_margins.m_left.m_valuetype);
		assertEquals(THcLength.ELenVTPercent, note.m_width.m_valuetype);
		assertEquals(50, note.m_width.m_value);
		// The dashed border is stored as style 3, here read on the left side, and the #00f colour
		// as 0xFF0000FF, here on the bottom side.
		assertEquals(3, note.m_borders.m_left.m_style);
		assertEquals(0xFF0000FF, note.m_borders.m_bottom.m_color);
		// The second selector of the list, .all, applies to any tag with class all.
		assertTrue(doc.getStyle("div", "all", 0, 0).m_textstyle.hasEColor());
		// With 3 and 107 as the last two arguments, the lookup matches the input[type=text]:focus
		// rule, which gives its background and a two-colour gradient from the filter value.
		CHcStyle focus = doc.getStyle("input", "", 3, 107);
		assertEquals(0xFFAABBCC, focus.m_backcolor.Rgb());
		assertEquals(2, focus.m_gradient.m_colorcount);
		// ids, descendants, unknown pseudo classes and input types are skipped
		assertFalse(doc.getStyle("a", "", 0, 0).m_textstyle.hasEColor());
		assertFalse(doc.getStyle("div", "", 0, 0).m_textstyle.hasEColor());
		CHcStyle em = new CHcStyle();
		// ParseStyles applies a declaration list straight to a style, with no selector involved.
		HTMLParser.ParseStyles("font-size:x-large; line-height:20px; text-decoration:underline;"
				+ " background:url(img/bg.png) repeat-x; background-position:center bottom", em);
		// x-large maps to HTMLHelper's base font size for index 2.
		assertEquals(HTMLHelper.htmlHelper().BaseFontSize(2), em.m_textstyle.m_size);
		// The px line-height comes back as 20 from GetLineHeight(10).
		assertEquals(20, em.m_textstyle.GetLineHeight(10));
		// repeat-x sets only the horizontal repeat flag.
		assertTrue(em.m_textstyle.EUnderline && em.EBackRepeatX && !em.EBackRepeatY);
		assertTrue(em.m_backposition.m_align.ECenter && em.m_backposition.m_valign.EVBottom);
		// The relative url() resolves against the page URL set in parse, although no document is
		// passed to ParseStyles.
		assertEquals("http://blog.portal.example/mzp/img/bg.png", em.BackgroundImage().url().toString());

		THcLength len = new THcLength();
		// A leading % marks a percentage, so %98 gives 98 percent.
		assertTrue(HTMLParser.ParseLength("%98", len, false) && len.m_value == 98 && len.m_valuetype == THcLength.ELenVTPercent);
		// With the third argument true, -10 yields a length whose GetRealValue(100, 0) is 90,
		// counted back from the full 100.
		assertTrue(HTMLParser.ParseLength("-10", len, true) && len.GetRealValue(100, 0) == 90);
		// em units are rejected.
		assertFalse(HTMLParser.ParseLength("12em", len, false));
		THcColor color = new THcColor();
		// A five-digit hex colour is rejected; "transparent" parses and reads as no colour.
		assertFalse(HTMLParser.ParseColor("#12345", color));
		assertTrue(HTMLParser.ParseColor("transparent", color) && color.IsNone());
	}

	@Test
	public void formsGetTheirControlsOptionsAndMenuItems() throws Exception {
		// Some controls sit inside a div within the form, and the submit button sits outside the
		// div. A text input follows the form, and a menu with stray text follows that.
		HTMLDocument doc = parse(view, "<form id=f action=/s method=post><div><input type=text name=q value='x y'>"
				+ "<input type=checkbox name=c checked><input type=radio name=r value=1 checked><input type=radio name=r value=2>"
				+ "<select name=s><option value=1>One<option selected> Two  </option></select>"
				+ "<textarea name=t>a &amp; b</textarea><input type=hidden name=h value=&#20013;></div>"
				+ "<input type=submit value=Go></form><input type=text name=outside>"
				+ "<menu caption=M item-style='color:red'><menuitem caption=A onclick='cmd://back'/>ignored</menu>");
		HTMLFormElement form = (HTMLFormElement) doc.getElementById("f");
		// The pairs keep document order. The unchecked radio, the submit button and the input
		// outside the form are left out. The checkbox without a value sends an empty one, and the
		// option without a value sends its trimmed text. Text is form-encoded: a space becomes +,
		// & becomes %26, and the numeric entity arrives as percent-encoded UTF-8 bytes.
		assertEquals("q=x+y&c=&r=1&s=Two&t=a+%26+b&h=%E4%B8%AD", form.createFormData("").flattenToString());
		HTMLSelectElement select = (HTMLSelectElement) doc.getElementById(HTMLElementTypeId.EElementTypeSelect).get(0);
		// Option texts are trimmed: " Two  " reads as Two.
		assertEquals("[One, Two]", select.textArray().toString());
		// The input after </form> belongs to no form.
		assertNull(((HTMLFormControlElement) doc.getElementByName("outside", 1)).form());
		HTMLMenuElement menu = (HTMLMenuElement) doc.getElementById(HTMLElementTypeId.EElementTypeMenu).get(0);
		// The menuitem becomes a menu item entry with its onclick kept.
		assertEquals("cmd://back", menu.menuItems().get(0).m_onClick);
		// The menu has no child nodes: neither the item nor the stray text enters the tree.
		assertSame(null, menu.firstChild());
	}
}
