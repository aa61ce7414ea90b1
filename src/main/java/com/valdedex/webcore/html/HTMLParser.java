/*
 * Turns a page's markup into an element tree and turns CSS text into style objects. parse scans
 * the text once, passing runs of text to text() and each '<' to tag(), which reads the name and
 * attributes and hands them to startTag, endTag or rawTag. Open containers live on the
 * m_open/m_openTags stack with body at index 0, and inline formatting lives on the m_styles stack.
 * The form, select and menu fields remember the innermost open one so that inputs, options and
 * menu items reach it. The static Parse* methods turn declarations and single values into style
 * fields, both for the tree builder and for style sheets.
 */
package com.valdedex.webcore.html;

import com.valdedex.webcore.css.CHcStyle;
import com.valdedex.webcore.css.CHcStyleSheet;
import com.valdedex.webcore.css.THcAlign;
import com.valdedex.webcore.css.THcBackgroundPosition;
import com.valdedex.webcore.css.THcBorder;
import com.valdedex.webcore.css.THcColor;
import com.valdedex.webcore.css.THcGradient;
import com.valdedex.webcore.css.THcImageLocation;
import com.valdedex.webcore.css.THcLength;
import com.valdedex.webcore.css.THcLocationType;
import com.valdedex.webcore.css.THcMargins;
import com.valdedex.webcore.css.THcPosition;
import com.valdedex.webcore.css.THcSelector;
import com.valdedex.webcore.css.THcTextStyle;
import com.valdedex.webcore.css.THcVAlign;
import com.valdedex.webcore.dom.Document;
import com.valdedex.webcore.page.WebView;
import com.valdedex.webcore.platform.HcUtils;
import com.valdedex.webcore.platform.IntPoint;
import com.valdedex.webcore.platform.IntSize;

import java.net.URL;
import java.util.ArrayList;

/**
 * HTML解析器: tokenizes a page and builds html -> head, body out of the element factory's
 * elements; also parses style sheets, declarations and single values.
 */
public class HTMLParser {

	/**
	 * HTMLHelper.KParserFlags* bits.
	 */
	public int mFlags;

	/**
	 * Set by parse: the target document and the head created in it; m_body stays null until body()
	 * first needs it.
	 */
	private HTMLDocument m_doc;
	private HTMLElement m_head;
	private HTMLBodyElement m_body;
	// open elements under body with the tag names that opened them; [0] is body
	private ArrayList<HTMLElement> m_open = new ArrayList<HTMLElement>();
	/**
	 * Always the same length as m_open. The tag name is kept because table, li and similar tags
	 * all become div elements, and end tags must still match the name that opened them.
	 */
	private ArrayList<String> m_openTags = new ArrayList<String>();
	// inline formatting tags and the text style each one set
	private ArrayList<THcTextStyle> m_styles = new ArrayList<THcTextStyle>();
	/**
	 * Parallel to m_styles. Entry 0 is the base style with tag "", which endTag never removes
	 * because it only pops from index 1 up.
	 */
	private ArrayList<String> m_styleTags = new ArrayList<String>();
	/**
	 * The text element that text and br currently append to. null makes textElement create a new
	 * one; attach and close force that, so text after an element stays after it.
	 */
	private HTMLTextElement m_text;
	/**
	 * Innermost open form, select and menu, each cleared when close pops that element. Input,
	 * select and textarea elements are created with m_form, option text goes to m_select, and
	 * menuitems go to m_menu.
	 */
	private HTMLFormElement m_form;
	private HTMLSelectElement m_select;
	/**
	 * Non-null only while an option's text is being gathered; finishOption turns it, with
	 * m_optionValue and m_optionSelected, into an entry of m_select.
	 */
	private StringBuilder m_optionText;
	private String m_optionValue;
	private boolean m_optionSelected;
	private HTMLMenuElement m_menu;

	/**
	 * Padded with spaces so that contains(" " + name + " ") matches whole names only; for example
	 * " d " does not match "td".
	 */
	private static final String KInlineTags = " b strong i em u font span small big ";
	private static final String KDivTags = " table tbody thead tr td th ul ol li dl dt dd center blockquote h1 h2 h3 h4 h5 h6 ";
	private static final String KVoidTags = " img hr input area br link meta param embed ";
	// opening one of these closes an open one of the same name
	private static final String KSelfClosingTags = " p li tr td th dt dd ";

	public static HTMLParser NewL() {
		return new HTMLParser();
	}

	/**
	 * Parses the whole page text into aDoc, which WebLoader.begin has opened. Layout is left to
	 * finishParsing.
	 */
	public void parse(String aText, HTMLDocument aDoc, int aFlags) {
		mFlags = aFlags;
		m_doc = aDoc;
		aDoc.createDocumentElement();
		m_head = HTMLElementFactory.createHTMLElement(HTMLStrings.KHStrHead, aDoc);
		aDoc.documentElement().appendChild(m_head, 0);
		// The base style at index 0 keeps m_styles non-empty, so style() always has a top to
		// return.
		m_styles.add(new THcTextStyle());
		m_styleTags.add("");

		int len = aText.length();
		int pos = 0;
		// Each round emits the text before the next '<' and lets tag() consume the markup,
		// resuming where it returns; with no '<' left, the rest is text.
		while (pos < len) {
			int lt = aText.indexOf('<', pos);
			if (lt < 0)
				lt = len;
			if (lt > pos)
				text(aText.substring(pos, lt));
			if (lt >= len)
				break;
			pos = tag(aText, lt);
		}
		// This commits an option still open at the end and makes body() give even an empty page a
		// body. Then every open element down to body is popped, so each one gets prepare().
		finishOption();
		body();
		while (m_open.size() > 0)
			close(m_open.size() - 1);
	}

	// Reads the markup at aStart ('<') and returns the position after it.
	private int tag(String aText, int aStart) {
		int len = aText.length();
		// An unterminated comment swallows the rest of the page.
		if (aText.startsWith("<!--", aStart)) {
			int end = aText.indexOf("-->", aStart + 4);
			return end < 0 ? len : end + 3;
		}
		char c = aStart + 1 < len ? aText.charAt(aStart + 1) : ' ';
		// Declarations such as <!DOCTYPE ...> and <?...?> are dropped up to the next '>'.
		if (c == '!' || c == '?') {
			int end = aText.indexOf('>', aStart);
			return end < 0 ? len : end + 1;
		}
		boolean endTag = c == '/';
		int p = endTag ? aStart + 2 : aStart + 1;
		int nameStart = p;
		while (p < len && (Character.isLetterOrDigit(aText.charAt(p)) || aText.charAt(p) == '-'))
			p++;
		// A '<' not followed by a name character, as in "a < b", is kept as text, and scanning
		// resumes right after it.
		if (p == nameStart) {
			text("<");
			return aStart + 1;
		}
		// Interned so that the == comparisons with string literals here and in startTag, endTag
		// and rawTag hold.
		String name = aText.substring(nameStart, p).toLowerCase().intern();
		ArrayList<String> attrs = new ArrayList<String>();
		boolean selfClosed = false;
		// Attributes become flat name/value pairs in attrs. The separator skipped last decides
		// selfClosed, so <br/> is self-closed.
		while (p < len && aText.charAt(p) != '>') {
			c = aText.charAt(p);
			if (c == '/' || Character.isWhitespace(c)) {
				selfClosed = c == '/';
				p++;
				continue;
			}
			int a = p;
			// The name stops at '=', '>', '/' or whitespace; whitespace may sit between the name
			// and '='.
			while (p < len && "=>/ \t\r\n".indexOf(aText.charAt(p)) < 0)
				p++;
			String attr = aText.substring(a, p).toLowerCase();
			while (p < len && Character.isWhitespace(aText.charAt(p)))
				p++;
			String value = "";
			if (p < len && aText.charAt(p) == '=') {
				p++;
				while (p < len && Character.isWhitespace(aText.charAt(p)))
					p++;
				char q = p < len ? aText.charAt(p) : ' ';
				// A quoted value runs to the matching quote, or to the end if there is none. An
				// unquoted one stops at whitespace or '>', so a '/' stays in it: src=x/ gives
				// "x/".
				if (q == '"' || q == '\'') {
					int end = aText.indexOf(q, p + 1);
					if (end < 0)
						end = len;
					value = aText.substring(p + 1, end);
					p = end + 1;
				} else {
					a = p;
					while (p < len && " \t\r\n>".indexOf(aText.charAt(p)) < 0)
						p++;
					value = aText.substring(a, p);
				}
			}
			// Empty names, such as one from a stray '=', are dropped so the pairs stay aligned.
			if (attr.length() > 0) {
				attrs.add(attr);
				attrs.add(HcUtils.DecodeHttpCharacters(value));
			}
		}
		// Steps past '>', clamped so that an unterminated tag ends at the end of the text.
		p = Math.min(p + 1, len);
		if (endTag) {
			endTag(name);
			return p;
		}
		// The body of these tags is taken verbatim up to a case-insensitive "</name", so a '<'
		// inside a script is not read as markup. Without an end tag it runs to the end of the
		// page; rawTag then keeps nothing of a script.
		if (name == "script" || name == "style" || name == "title" || name == "textarea") {
			int end = indexOfIgnoreCase(aText, "</" + name, p);
			String raw = aText.substring(p, end);
			int close = aText.indexOf('>', end);
			rawTag(name, attrs, raw);
			return close < 0 ? len : close + 1;
		}
		startTag(name, attrs, selfClosed);
		return p;
	}

	/**
	 * Returns aText.length() rather than -1 when not found, so callers can substring up to the
	 * result directly.
	 */
	private static int indexOfIgnoreCase(String aText, String aWhat, int aFrom) {
		for (int i = aFrom; i + aWhat.length() <= aText.length(); i++)
			if (aText.regionMatches(true, i, aWhat, 0, aWhat.length()))
				return i;
		return aText.length();
	}

	private void rawTag(String aName, ArrayList<String> aAttrs, String aRaw) {
		// Style text goes to the document's sheets and title text becomes the title. A textarea
		// becomes a complete element with the raw text as its value, prepared at once and never
		// pushed onto the open stack.
		if (aName == "style")
			m_doc.addStyleSheet(aRaw);
		else if (aName == "title")
			m_doc.setTitle(HcUtils.DecodeHttpCharacters(HcUtils.TrimRedundant(aRaw)).trim());
		else if (aName == "textarea") {
			HTMLElement e = element(aName, aAttrs);
			e.setProperty(HTMLStrings.KHStrValue, aRaw);
			e.prepare();
		}
	}

	private void startTag(String aName, ArrayList<String> aAttrs, boolean aSelfClosed) {
		// head already exists from parse; these tags add nothing to the tree.
		if (aName == "html" || aName == "head" || aName == "meta" || aName == "param" || aName == "embed")
			return;
		// Every <body> tag, even a repeated one, copies its attributes onto the single body.
		if (aName == "body") {
			set(body(), aAttrs);
			return;
		}
		// Links go into head; attributes are set before process() so that it sees them.
		if (aName == "link") {
			HTMLLinkElement link = (HTMLLinkElement) HTMLElementFactory.createHTMLElement(aName, m_doc);
			set(link, aAttrs);
			m_head.appendChild(link, 0);
			link.process();
			return;
		}
		// Options may lack end tags, so a new one first commits the previous one. Outside a select
		// the option is ignored, and without a value attribute finishOption uses the text.
		if (aName == "option") {
			finishOption();
			if (m_select != null) {
				m_optionText = new StringBuilder();
				m_optionValue = attr(aAttrs, HTMLStrings.KHStrValue);
				m_optionSelected = attr(aAttrs, HTMLStrings.KHStrSelected) != null;
			}
			return;
		}
		if (aName == "menuitem") {
			if (m_menu != null) {
				HTMLMenuItem item = new HTMLMenuItem();
				item.setCaption(orEmpty(attr(aAttrs, HTMLStrings.KHStrCaption)));
				item.setOnClick(orEmpty(attr(aAttrs, HTMLStrings.KHStrOnclick)));
				m_menu.addMenuItem(item);
			}
			return;
		}
		// A br adds an empty run in the current style to the current text element instead of
		// creating an element.
		if (aName == "br") {
			textElement().AppendTextL(style(), "");
			return;
		}
		// Inline formatting only changes the style stack. A self-closed one like <b/> pushes
		// nothing, since no end tag would pop it.
		if (KInlineTags.contains(" " + aName + " ")) {
			if (!aSelfClosed)
				pushStyle(aName, aAttrs);
			return;
		}
		// Block-like tags become plain div elements. Names not listed in isElement are skipped,
		// but their text still flows into the current container.
		boolean mapped = KDivTags.contains(" " + aName + " ");
		if (!mapped && !isElement(aName))
			return;
		body();
		// Opening p, li and similar closes the nearest open one of that name and everything above
		// it, unless a table was opened above it. With stack body, ul, li, p and a new li, i is 2,
		// so p and li pop and the new li goes under ul; with body, li, table, td it stays in the
		// cell.
		if (KSelfClosingTags.contains(" " + aName + " ")) {
			int i = m_openTags.lastIndexOf(aName);
			if (i > 0 && m_openTags.lastIndexOf("table") < i)
				close(i);
		}
		HTMLElement e;
		if (mapped) {
			e = HTMLElementFactory.createHTMLElement(HTMLStrings.KHStrDiv, m_doc);
			attach(e);
			// The class and align defaults are set before the tag's own attributes, which may then
			// overwrite them.
			if (aName == "blockquote")
				e.setProperty(HTMLStrings.KHStrClass, HTMLStrings.KHStrBlockQuote);
			else if (aName == "center")
				e.setProperty(HTMLStrings.KHStrAlign, HTMLStrings.KHStrCenter);
			set(e, aAttrs);
		} else
			e = element(aName, aAttrs);
		// Void and self-closed elements take no children, so they are prepared now and not pushed;
		// the rest are prepared when close pops them.
		if (aSelfClosed || KVoidTags.contains(" " + aName + " ")) {
			e.prepare();
			return;
		}
		m_open.add(e);
		m_openTags.add(aName);
		// Recording the innermost form, select or menu routes later inputs, options and menu items
		// to it.
		if (aName == "form")
			m_form = (HTMLFormElement) e;
		else if (aName == "select")
			m_select = (HTMLSelectElement) e;
		else if (aName == "menu")
			m_menu = (HTMLMenuElement) e;
	}

	/**
	 * Tags the factory creates under their own name; anything listed neither here nor in KDivTags
	 * gets no element.
	 */
	private static boolean isElement(String aName) {
		return " a div p img hr folder counter timer form object map area menu input select textarea ".contains(" " + aName + " ");
	}

	// Creates a factory element, sets its attributes and appends it to the open container.
	private HTMLElement element(String aName, ArrayList<String> aAttrs) {
		body();
		HTMLElement e;
		// Form controls are created with the innermost open form, which is null outside any form.
		if (aName == "input" || aName == "select" || aName == "textarea")
			e = HTMLElementFactory.createHTMLElement(aName, m_doc, m_form, true);
		else
			e = HTMLElementFactory.createHTMLElement(aName, m_doc);
		set(e, aAttrs);
		attach(e);
		return e;
	}

	/**
	 * Appends to the top of the open stack. Clearing m_text makes following text start a new text
	 * element after this one, keeping document order.
	 */
	private void attach(HTMLElement aElement) {
		m_open.get(m_open.size() - 1).appendChild(aElement, 0);
		m_text = null;
	}

	/**
	 * aAttrs holds name, value, name, value... as built by tag().
	 */
	private void set(HTMLElement aElement, ArrayList<String> aAttrs) {
		for (int i = 0; i < aAttrs.size(); i += 2)
			aElement.setProperty(aAttrs.get(i), aAttrs.get(i + 1));
	}

	/**
	 * Returns the value of the first pair whose name equals aName, or null when absent; tag() has
	 * already lower-cased the names.
	 */
	private static String attr(ArrayList<String> aAttrs, String aName) {
		for (int i = 0; i < aAttrs.size(); i += 2)
			if (aAttrs.get(i).equals(aName))
				return aAttrs.get(i + 1);
		return null;
	}

	private static String orEmpty(String aValue) {
		return aValue == null ? "" : aValue;
	}

	private void endTag(String aName) {
		// Commits the pending option before close clears m_select.
		if (aName == "option" || aName == "select")
			finishOption();
		// A formatting end tag pops its style and every style pushed after it, so in <b><i>x</b>y
		// the y is plain; s > 0 protects the base style.
		int s = m_styleTags.lastIndexOf(aName);
		if (s > 0) {
			while (m_styles.size() > s) {
				m_styles.remove(s);
				m_styleTags.remove(s);
			}
			return;
		}
		// Otherwise the nearest open element of that name closes along with everything above it.
		// Unmatched end tags are ignored, and so is </body>, since body sits at index 0; content
		// after </body> still lands in body.
		int i = m_openTags.lastIndexOf(aName);
		if (i > 0)
			close(i);
	}

	// Closes the open elements from the top down to aIndex, preparing each one.
	private void close(int aIndex) {
		while (m_open.size() > aIndex) {
			int last = m_open.size() - 1;
			HTMLElement e = m_open.remove(last);
			m_openTags.remove(last);
			// Forgetting a closed form, select or menu stops later inputs, option text and menu
			// items from reaching it.
			if (e == m_form)
				m_form = null;
			else if (e == m_select)
				m_select = null;
			else if (e == m_menu)
				m_menu = null;
			// Popping from the top means children are prepared before their parents.
			e.prepare();
		}
		// Text after the closed element starts a new text element in the parent.
		m_text = null;
	}

	/**
	 * The body is created lazily on first content and pushed as index 0, which is why index guards
	 * elsewhere require > 0; a page with only head content gets it from parse's final call.
	 */
	private HTMLBodyElement body() {
		if (m_body == null) {
			m_body = (HTMLBodyElement) HTMLElementFactory.createHTMLElement(HTMLStrings.KHStrBody, m_doc);
			m_doc.setBody(m_body, 0);
			m_open.add(m_body);
			m_openTags.add(HTMLStrings.KHStrBody);
		}
		return m_body;
	}

	private void text(String aText) {
		// Inside a select only option text is kept, and text between options is dropped, as is all
		// text inside a menu.
		if (m_select != null) {
			if (m_optionText != null)
				m_optionText.append(aText);
			return;
		}
		if (m_menu != null || HcUtils.IsEmptyText(aText))
			return;
		// What remains after the empty check is reduced by TrimRedundant, decoded, and appended in
		// the current style.
		String text = HcUtils.DecodeHttpCharacters(HcUtils.TrimRedundant(aText));
		if (text.length() > 0)
			textElement().AppendTextL(style(), text);
	}

	// The text element that text goes to: the one last written into, or a new one.
	private HTMLTextElement textElement() {
		body();
		// A new text element is prepared before attach, then reused until attach or close resets
		// m_text.
		if (m_text == null) {
			HTMLTextElement e = (HTMLTextElement) HTMLElementFactory.createHTMLElement(HTMLStrings.KHStrText, m_doc);
			e.prepare();
			attach(e);
			m_text = e;
		}
		return m_text;
	}

	private void finishOption() {
		// The value defaults to the text. A selected option moves the selection to its own index,
		// so the last selected one wins, and m_optionText is cleared in every case, so a second
		// call adds nothing.
		if (m_select != null && m_optionText != null) {
			String text = HcUtils.DecodeHttpCharacters(HcUtils.TrimRedundant(m_optionText.toString())).trim();
			m_select.textArray().add(text);
			m_select.valueArray().add(m_optionValue != null ? m_optionValue : text);
			if (m_optionSelected)
				m_select.setSelectedIndex(m_select.textArray().size() - 1);
		}
		m_optionText = null;
	}

	/**
	 * Never empty, thanks to the base style pushed by parse.
	 */
	private THcTextStyle style() {
		return m_styles.get(m_styles.size() - 1);
	}

	// Each formatting tag gets a new style object, since text blocks keep the object they are given
	// and text joins the last block only when its style is that same object.
	private void pushStyle(String aName, ArrayList<String> aAttrs) {
		THcTextStyle ts = (THcTextStyle) style().clone();
		if (aName == "b" || aName == "strong")
			ts.EBold = true;
		else if (aName == "i" || aName == "em")
			ts.EItalics = true;
		else if (aName == "u")
			ts.EUnderline = true;
		else if (aName == "small" || aName == "big") {
			// small and big use the base size one level down or up.
			ts.m_size = HTMLHelper.htmlHelper().BaseFontSize(aName == "small" ? -1 : 1);
			ts.ESize = true;
		} else if (aName == "font") {
			String color = attr(aAttrs, HTMLStrings.KHStrColor);
			String size = attr(aAttrs, HTMLStrings.KHStrSize);
			if (color != null)
				ParseSingleTextStyle(HTMLStrings.KHStrColor, color, ts);
			// A font size maps to a level of size minus 4, clamped to -3..3: size="6" gives 2, and
			// an unparsable size counts as 3, giving -1. KParserFlagsIgnoreFontSize skips this.
			if (size != null && (mFlags & HTMLHelper.KParserFlagsIgnoreFontSize) == 0) {
				int level = Math.max(-3, Math.min(3, toInt(size, 3) - 4));
				ts.m_size = HTMLHelper.htmlHelper().BaseFontSize(level);
				ts.ESize = true;
			}
		}
		// A style attribute is applied last, so its declarations override the tag's own effect.
		String decls = attr(aAttrs, HTMLStrings.KHStrStyle);
		if (decls != null)
			ParseTextStyles(decls, ts);
		m_styles.add(ts);
		m_styleTags.add(aName);
	}

	/**
	 * Trims before parsing; any non-integer, "1.5" included, yields aDefault.
	 */
	private static int toInt(String aValue, int aDefault) {
		try {
			return Integer.parseInt(aValue.trim());
		} catch (NumberFormatException e) {
			return aDefault;
		}
	}

	/////////////////////////////////////////////////////////////////////
	// style sheets and declarations

	/**
	 * Adds each "sel1, sel2 { decls }" rule of aSource to aSheet, one selector per entry.
	 * Selectors are tag, .class, tag[type=X] and :hover|link|focus|down|error|wait; others (ids,
	 * descendants, unknown pseudo classes) are skipped.
	 */
	public static void ParseStyleSheet(String aSource, CHcStyleSheet aSheet) {
		String css = aSource;
		int c;
		// Comments are cut out first, one after another; an unterminated one removes the rest of
		// the sheet.
		while ((c = css.indexOf("/*")) >= 0) {
			int end = css.indexOf("*/", c + 2);
			css = css.substring(0, c) + (end < 0 ? "" : css.substring(end + 2));
		}
		int pos = 0;
		while (true) {
			int open = css.indexOf('{', pos);
			if (open < 0)
				break;
			// A missing '}' makes the declarations run to the end.
			int close = css.indexOf('}', open);
			if (close < 0)
				close = css.length();
			String decls = css.substring(open + 1, close);
			// Each comma-separated selector gets the same declaration string, so "a, .x:hover {
			// color:red }" adds two entries; rejected selectors are skipped.
			for (String sel : css.substring(pos, open).split(",")) {
				THcSelector selector = ParseSelector(sel.trim());
				if (selector != null)
					aSheet.Add(selector, decls);
			}
			pos = Math.min(close + 1, css.length());
		}
	}

	/**
	 * Stored 1-based in m_fakeclass: hover is 1 and wait is 6.
	 */
	private static final String[] KFakeClasses = {"hover", "link", "focus", "down", "error", "wait"};

	private static THcSelector ParseSelector(String aText) {
		// Whitespace, '#', '>', '+' and '~' mean ids or combinators, which are rejected.
		if (aText.length() == 0 || aText.matches(".*[\\s#>+~].*"))
			return null;
		THcSelector s = new THcSelector();
		s.m_tag = "";
		s.m_class = "";
		int p = 0;
		int len = aText.length();
		// The tag runs to the first '[', '.' or ':'; "*" or nothing means any tag.
		while (p < len && "[.:".indexOf(aText.charAt(p)) < 0)
			p++;
		s.m_tag = aText.substring(0, p).toLowerCase();
		if (s.m_tag.equals("*"))
			s.m_tag = "";
		// Each further part starts at one of those characters and runs to the next; a second class
		// replaces the first.
		while (p < len) {
			char c = aText.charAt(p);
			int end = p + 1;
			while (end < len && "[.:".indexOf(aText.charAt(end)) < 0)
				end++;
			String part = aText.substring(p + 1, end);
			if (c == '.')
				s.m_class = part;
			else if (c == ':') {
				s.m_fakeclass = -1;
				for (int i = 0; i < KFakeClasses.length; i++)
					if (KFakeClasses[i].equalsIgnoreCase(part))
						s.m_fakeclass = i + 1;
				if (s.m_fakeclass < 0)
					return null;
			} else {
				// Only the value after '=' is used: "[type=text]" gives ParseInputType 7 and
				// m_attribute 107. A missing '=' or ']', or an unknown type, rejects the selector.
				int eq = part.indexOf('=');
				int type = eq < 0 || !part.endsWith("]") ? -1
						: ParseInputType(part.substring(eq + 1, part.length() - 1).replace("\"", "").replace("'", "").trim(), -1);
				if (type < 0)
					return null;
				s.m_attribute = 100 + type;
			}
			p = end;
		}
		return s;
	}

	/**
	 * Parses "a:b; c:d" into aStyle; later declarations overwrite earlier ones.
	 */
	public static void ParseStyles(String aSource, CHcStyle aStyle) {
		for (String decl : aSource.split(";")) {
			// Declarations without a colon, or with nothing before it, are skipped.
			int colon = decl.indexOf(':');
			if (colon > 0)
				ParseSingleStyle(decl.substring(0, colon).trim().toLowerCase(), value(decl.substring(colon + 1)), aStyle);
		}
	}

	public static void ParseTextStyles(String aSource, THcTextStyle aStyle) {
		for (String decl : aSource.split(";")) {
			int colon = decl.indexOf(':');
			if (colon > 0)
				ParseSingleTextStyle(decl.substring(0, colon).trim().toLowerCase(), value(decl.substring(colon + 1)), aStyle);
		}
	}

	private static String value(String aDecl) {
		// Drops a trailing "!important" (10 characters); the priority itself is not kept.
		String v = aDecl.trim();
		if (v.endsWith("!important"))
			v = v.substring(0, v.length() - 10).trim();
		return v;
	}

	/**
	 * Sets one property of aStyle with its flag. Each value gets a new object, since merged styles
	 * share their values by reference.
	 */
	public static void ParseSingleStyle(String aName, String aValue, CHcStyle aStyle) {
		String n = aName.toLowerCase();
		String v = aValue.trim();
		String lv = v.toLowerCase();
		THcLength len = new THcLength();
		// Lengths that ParseLength rejects leave the property untouched.
		if (n.equals("width") || n.equals("height") || n.equals("max-width") || n.equals("left") || n.equals("top")) {
			if (!ParseLength(v, len, false))
				return;
			if (n.equals("width")) {
				aStyle.m_width = len;
				aStyle.EWidth = true;
			} else if (n.equals("height")) {
				aStyle.m_height = len;
				aStyle.EHeight = true;
			} else if (n.equals("max-width")) {
				aStyle.m_maxwidth = len;
				aStyle.EMaxWidth = true;
			} else if (n.equals("left")) {
				aStyle.m_left = len;
				aStyle.ELeft = true;
			} else {
				aStyle.m_top = len;
				aStyle.ETop = true;
			}
		} else if (n.equals("position")) {
			// Any value other than absolute, static included, counts as relative.
			aStyle.m_position = lv.equals("absolute") ? THcPosition.EPosAbsolute : THcPosition.EPosRelative;
			aStyle.EPosition = true;
		} else if (n.equals("background-color")) {
			THcColor color = new THcColor();
			if (ParseColor(v, color)) {
				aStyle.m_backcolor = color;
				aStyle.EBackColor = true;
			}
		} else if (n.equals("background-image")) {
			backgroundImage(v, aStyle);
		} else if (n.equals("background-repeat")) {
			// repeat sets both axes, repeat-x or repeat-y sets one, and no-repeat or anything else
			// sets neither.
			aStyle.EBackRepeatX = lv.equals("repeat") || lv.equals("repeat-x");
			aStyle.EBackRepeatY = lv.equals("repeat") || lv.equals("repeat-y");
		} else if (n.equals("background-position")) {
			THcBackgroundPosition bp = new THcBackgroundPosition();
			bp.Clear();
			int axis = 0;
			// Words are taken as horizontal and then vertical, so "10px 20px" gives x 10 and y 20.
			// center as the first word aligns horizontally and later vertically, while left/right
			// and top/bottom set their own axis wherever they stand.
			for (String word : lv.split("\\s+")) {
				if (word.equals("center")) {
					if (axis == 0)
						bp.m_align = align(HTMLStrings.KHStrCenter);
					else
						bp.m_valign.EVCenter = true;
				} else if (word.equals("right") || word.equals("left"))
					bp.m_align = align(word);
				else if (word.equals("bottom") || word.equals("top"))
					ParseVAlign(word, bp.m_valign = new THcVAlign());
				else
					ParseLength(word, axis == 0 ? bp.m_x : bp.m_y, false);
				axis++;
			}
			aStyle.m_backposition = bp;
			aStyle.EBackPosition = true;
		} else if (n.equals("background-pattern")) {
			aStyle.EBackPattern = lv.endsWith("-hatch");
		} else if (n.equals("background")) {
			// Words are sorted by form: url(...) is the image, repeat words go to
			// background-repeat, and anything else is tried as a colour, which ignores words
			// ParseColor rejects.
			for (String word : v.split("\\s+")) {
				String lw = word.toLowerCase();
				if (lw.startsWith("url("))
					backgroundImage(word, aStyle);
				else if (lw.startsWith("repeat") || lw.equals("no-repeat"))
					ParseSingleStyle("background-repeat", lw, aStyle);
				else
					ParseSingleStyle("background-color", word, aStyle);
			}
		} else if (n.startsWith("border")) {
			border(n, v, aStyle);
		} else if (n.startsWith("margin") || n.startsWith("padding")) {
			// margin and margin-left both land here; the part after the hyphen names the side.
			THcMargins m = n.startsWith("margin") ? aStyle.m_margins : aStyle.m_paddings;
			String side = n.indexOf('-') < 0 ? "" : n.substring(n.indexOf('-') + 1);
			String[] words = v.split("\\s+");
			// "1px 2px" gives top and bottom 1 and right and left 2; "1px 2px 3px" gives bottom 3
			// and left 2.
			if (side.length() == 0) {
				// top right bottom left, as in CSS
				String top = words[0];
				String right = words.length > 1 ? words[1] : top;
				String bottom = words.length > 2 ? words[2] : top;
				String left = words.length > 3 ? words[3] : right;
				margin(m, "top", top);
				margin(m, "right", right);
				margin(m, "bottom", bottom);
				margin(m, "left", left);
			} else
				margin(m, side, v);
		} else if (n.equals("overflow")) {
			// The position in this list is the stored m_overflow, from hidden 0 to scroll 3;
			// unknown values are ignored.
			int overflow = indexOf(new String[] {"hidden", "visible", "auto", "scroll"}, lv);
			if (overflow >= 0) {
				aStyle.m_overflow = overflow;
				aStyle.EOverflow = true;
			}
		} else if (n.equals("clear")) {
			aStyle.EClearLeft = lv.equals("both") || lv.equals("left");
			aStyle.EClearRight = lv.equals("both") || lv.equals("right");
		} else if (n.equals("float")) {
			// Only left floats are recorded; right or none clears the flag.
			aStyle.EFloatLeft = lv.equals("left");
		} else if (n.equals("display")) {
			aStyle.EDisplayNone = lv.equals("none");
		} else if (n.equals("visibility")) {
			aStyle.EHidden = lv.equals("hidden");
		} else if (n.equals("align")) {
			// Block and text alignment share one THcAlign object.
			aStyle.m_align = align(lv);
			aStyle.EAlign = true;
			aStyle.m_textstyle.m_align = aStyle.m_align;
			aStyle.m_textstyle.EAlign = true;
		} else if (n.equals("filter")) {
			filter(lv, aStyle);
		} else if (n.equals("opacity")) {
			// A non-integer such as "0.5" gives 255; the value is narrowed to a char.
			aStyle.m_opacity = (char) toInt(v, 255);
			aStyle.EOpacity = true;
		} else if (n.equals("scroll-color")) {
			THcColor color = new THcColor();
			if (ParseColor(v, color)) {
				aStyle.m_scrollcolor = color.Rgb();
				aStyle.EScrollColor = true;
			}
		} else if (n.equals("scroll-alpha")) {
			aStyle.m_scrollalpha = toInt(v, 255);
			aStyle.EScrollAlpha = true;
		} else
			ParseSingleTextStyle(n, v, aStyle.m_textstyle);
	}

	/**
	 * Exact, case-sensitive match; callers pass lower-cased words.
	 */
	private static int indexOf(String[] aWords, String aWord) {
		for (int i = 0; i < aWords.length; i++)
			if (aWords[i].equals(aWord))
				return i;
		return -1;
	}

	/**
	 * A fresh THcAlign each time; values ParseAlign does not know leave its defaults.
	 */
	private static THcAlign align(String aValue) {
		THcAlign a = new THcAlign();
		ParseAlign(aValue, a);
		return a;
	}

	/**
	 * The value must start with url(. The address runs up to the last ')', or to the end without
	 * one, with quotes stripped: url("img/a.png") gives img/a.png. It is flagged only when
	 * ParseImageSrc resolves it.
	 */
	private static void backgroundImage(String aValue, CHcStyle aStyle) {
		String v = aValue.trim();
		if (!v.toLowerCase().startsWith("url("))
			return;
		int end = v.lastIndexOf(')');
		v = v.substring(4, end < 4 ? v.length() : end).replace("\"", "").replace("'", "").trim();
		THcImageLocation location = new THcImageLocation();
		ParseImageSrc(v, location, false, false);
		if (location.m_valid) {
			aStyle.SetBackgroundImage(location);
			aStyle.EBackImage = true;
		}
	}

	// "border[-side]: width style color" and border-width / border-color for all sides
	private static void border(String aName, String aValue, CHcStyle aStyle) {
		String[] sides = {"top", "right", "bottom", "left"};
		THcBorder[] current = {aStyle.m_borders.m_top, aStyle.m_borders.m_right, aStyle.m_borders.m_bottom, aStyle.m_borders.m_left};
		THcBorder[] next = new THcBorder[4];
		// "border" gives side "" and "border-top" gives "top"; width and color mean all four
		// sides. Other names, such as border-top-width or border-radius, match no side and change
		// nothing.
		String side = aName.length() > 6 ? aName.substring(7) : "";
		boolean all = side.length() == 0 || side.equals("width") || side.equals("color");
		for (int i = 0; i < 4; i++) {
			if (!all && !side.equals(sides[i]))
				continue;
			THcBorder b = new THcBorder();
			// border-width and border-color start from the current border so that only the named
			// part changes; border and border-top start from a new THcBorder.
			if (side.equals("width") || side.equals("color")) {
				b.m_width = current[i].m_width;
				b.m_style = current[i].m_style;
				b.m_color = current[i].m_color;
			}
			// A style keyword sets the style, and ENone also zeroes the width. A word with a
			// leading digit is a width in px, truncated so "1.5px" gives 1; anything else is tried
			// as a colour.
			for (String word : aValue.toLowerCase().split("\\s+")) {
				int style = indexOf(new String[] {"none", "solid", "dotted", "dashed", "outset", "inset"}, word);
				THcColor color = new THcColor();
				if (style >= 0) {
					b.m_style = style;
					if (style == THcBorder.ENone)
						b.m_width = 0;
				} else if (word.length() > 0 && Character.isDigit(word.charAt(0)))
					b.m_width = toInt(word.replace("px", ""), 1);
				else if (ParseColor(word, color))
					b.m_color = color.Rgb();
			}
			next[i] = b;
		}
		// Only sides that were rebuilt replace the old border and get their flag.
		if (next[0] != null) {
			aStyle.m_borders.m_top = next[0];
			aStyle.m_borders.EBorderTop = true;
		}
		if (next[1] != null) {
			aStyle.m_borders.m_right = next[1];
			aStyle.m_borders.EBorderRight = true;
		}
		if (next[2] != null) {
			aStyle.m_borders.m_bottom = next[2];
			aStyle.m_borders.EBorderBottom = true;
		}
		if (next[3] != null) {
			aStyle.m_borders.m_left = next[3];
			aStyle.m_borders.EBorderLeft = true;
		}
	}

	/**
	 * Side names other than the four are ignored, as are values ParseLength rejects.
	 */
	private static void margin(THcMargins aMargins, String aSide, String aValue) {
		THcLength len = new THcLength();
		if (!ParseLength(aValue, len, false))
			return;
		if (aSide.equals("top")) {
			aMargins.m_top = len;
			aMargins.EMarginTop = true;
		} else if (aSide.equals("right")) {
			aMargins.m_right = len;
			aMargins.EMarginRight = true;
		} else if (aSide.equals("bottom")) {
			aMargins.m_bottom = len;
			aMargins.EMarginBottom = true;
		} else if (aSide.equals("left")) {
			aMargins.m_left = len;
			aMargins.EMarginLeft = true;
		}
	}

	// "gradient#c1,#c2[,#c3,#c4],mode" or "corner(w,h)"
	private static void filter(String aValue, CHcStyle aStyle) {
		if (aValue.startsWith("gradient")) {
			THcGradient g = new THcGradient();
			// "gradient#ff0000,#0000ff,1" gives two colours and mode 1. At most four colours are
			// taken; any other word, a fifth colour included, is tried as the mode and leaves it
			// unchanged when it is not an integer.
			for (String word : aValue.substring(8).split(",")) {
				THcColor color = new THcColor();
				if (word.trim().startsWith("#") && g.m_colorcount < 4 && ParseColor(word, color))
					g.m_colors[g.m_colorcount++] = color.Rgb();
				else
					g.m_mode = toInt(word, g.m_mode);
			}
			// Without any colour, no gradient is set.
			if (g.m_colorcount > 0) {
				aStyle.m_gradient = g;
				aStyle.EGradient = true;
			}
		} else if (aValue.startsWith("corner(")) {
			// The text between "corner(" and the last character must be two numbers: "corner(5,5)"
			// gives 5 by 5, and bad numbers give 0.
			String[] size = aValue.substring(7, aValue.length() - 1).split(",");
			if (size.length == 2) {
				aStyle.m_corner = new IntSize(toInt(size[0], 0), toInt(size[1], 0));
				aStyle.ECorner = true;
			}
		}
	}

	/**
	 * Returns true when aName is a text property.
	 */
	public static boolean ParseSingleTextStyle(String aName, String aValue, THcTextStyle aStyle) {
		// Every known name returns true even when its value is rejected, and only an unknown name
		// returns false.
		String n = aName.toLowerCase();
		String v = aValue.trim();
		String lv = v.toLowerCase();
		// background-color reaches this branch only through direct calls, since ParseSingleStyle
		// handles that name itself.
		if (n.equals("color") || n.equals("background-color")) {
			THcColor color = new THcColor();
			if (ParseColor(v, color)) {
				if (n.equals("color")) {
					aStyle.m_color = color;
					aStyle.EColor = true;
				} else {
					aStyle.m_backcolor = color;
					aStyle.EBackColor = true;
				}
			}
		} else if (n.equals("font-size")) {
			// Keywords map to levels -3 to 3 with medium as 0; otherwise only the number of a
			// length is kept, whatever its unit.
			String[] sizes = {"xx-small", "x-small", "small", "medium", "large", "x-large", "xx-large"};
			THcLength len = new THcLength();
			int level = indexOf(sizes, lv);
			if (level >= 0)
				aStyle.m_size = HTMLHelper.htmlHelper().BaseFontSize(level - 3);
			else if (ParseLength(v, len, false))
				aStyle.m_size = len.m_value;
			else
				return true;
			aStyle.ESize = true;
		} else if (n.equals("font-family")) {
			// Any family name selects family 0.
			aStyle.m_family = 0;
			aStyle.EFamily = true;
		} else if (n.equals("font-weight")) {
			// bold, bolder or a number of 600 or more is bold; normal or lighter parse to 400 and
			// are not bold.
			aStyle.EBold = lv.startsWith("bold") || toInt(lv, 400) >= 600;
		} else if (n.equals("font-style")) {
			aStyle.EItalics = lv.equals("italic") || lv.equals("oblique");
		} else if (n.equals("text-decoration")) {
			// Both flags are recomputed, so "none" clears them.
			aStyle.EUnderline = lv.contains("underline");
			aStyle.ELineThrough = lv.contains("line-through");
		} else if (n.equals("text-align")) {
			aStyle.m_align = align(lv);
			aStyle.EAlign = true;
		} else if (n.equals("line-height")) {
			THcLength len = new THcLength();
			if (ParseLength(v, len, false)) {
				aStyle.m_lineheight = len;
				aStyle.ELineHeight = true;
			}
		} else
			return false;
		return true;
	}

	/////////////////////////////////////////////////////////////////////
	// single values

	/**
	 * "#RRGGBB", "#RGB" or a colour name; "transparent" and "none" give no colour. Returns whether
	 * the value was understood; aColor is left as it was otherwise.
	 */
	public static boolean ParseColor(String aValue, THcColor aColor) {
		String v = aValue.trim().toLowerCase();
		int rgb;
		// Transparent and none only set both indices to -1, leaving m_rgb as it was.
		if (v.equals(HTMLStrings.KHStrTransparent) || v.equals(HTMLStrings.KHStrNone)) {
			aColor.m_index1 = -1;
			aColor.m_index2 = -1;
			return true;
		}
		if (v.startsWith("#")) {
			String hex = v.substring(1);
			// The short form doubles each digit: "#f00" becomes ff0000, stored as 0xFFFF0000.
			if (hex.length() == 3)
				hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
			if (hex.length() != 6)
				return false;
			try {
				rgb = Integer.parseInt(hex, 16);
			} catch (NumberFormatException e) {
				return false;
			}
		} else {
			// Only these nine names are known; any other returns false.
			String[] names = {"black", "white", "gray", "green", "blue", "cyan", "magenta", "yellow", "red"};
			int[] values = {0x000000, 0xFFFFFF, 0x808080, 0x008000, 0x0000FF, 0x00FFFF, 0xFF00FF, 0xFFFF00, 0xFF0000};
			int i = indexOf(names, v);
			if (i < 0)
				return false;
			rgb = values[i];
		}
		// The top byte is forced to 0xFF, making every parsed colour opaque.
		aColor.m_rgb = 0xFF000000 | rgb;
		aColor.m_index1 = 0;
		aColor.m_index2 = 0;
		return true;
	}

	/**
	 * "12", "12px", "12pt" are absolute, "50%" and "%50" percent, "auto" auto; with aRelative a
	 * signed value ("+10", "-10") is relative to the maximum.
	 */
	public static boolean ParseLength(String aValue, THcLength aLength, boolean aRelative) {
		String v = aValue.trim().toLowerCase();
		if (v.equals(HTMLStrings.KHStrAuto)) {
			aLength.m_valuetype = THcLength.ELenVTAuto;
			return true;
		}
		int type = THcLength.ELenVTAbsolute;
		// A '%' at either end makes a percent and removes all '%' characters. A sign counts as
		// relative only with aRelative and no percent; otherwise "-10" is absolute -10.
		if (v.startsWith("%") || v.endsWith("%")) {
			type = THcLength.ELenVTPercent;
			v = v.replace("%", "");
		} else if (aRelative && (v.startsWith("+") || v.startsWith("-")))
			type = THcLength.ELenVTRelative;
		// Digits are read after an optional leading sign, and the rest must be empty, px, pt, or
		// start with '.', so "12.5px" gives 12 while "2em" is rejected.
		int end = 0;
		while (end < v.length() && (Character.isDigit(v.charAt(end)) || (end == 0 && "+-".indexOf(v.charAt(0)) >= 0)))
			end++;
		String unit = v.substring(end);
		if (!(unit.equals("") || unit.equals("px") || unit.equals("pt") || unit.startsWith(".")))
			return false;
		// An empty number, as in "" or "+", fails parseInt and returns false with aLength
		// untouched.
		try {
			aLength.m_value = Integer.parseInt(v.substring(0, end));
		} catch (NumberFormatException e) {
			return false;
		}
		aLength.m_valuetype = type;
		return true;
	}

	public static void ParseAlign(String aValue, THcAlign aAlign) {
		String v = aValue.trim().toLowerCase();
		// Unknown values leave aAlign unchanged; middle counts as center.
		if (v.equals("left") || v.equals("center") || v.equals("middle") || v.equals("right")) {
			aAlign.ELeft = v.equals("left");
			aAlign.ECenter = v.equals("center") || v.equals("middle");
			aAlign.ERight = v.equals("right");
		}
	}

	public static void ParseVAlign(String aValue, THcVAlign aVAlign) {
		String v = aValue.trim().toLowerCase();
		// Unknown values leave aVAlign unchanged.
		if (v.equals("top") || v.equals("middle") || v.equals("center") || v.equals("bottom")) {
			aVAlign.EVTop = v.equals("top");
			aVAlign.EVCenter = v.equals("middle") || v.equals("center");
			aVAlign.EVBottom = v.equals("bottom");
		}
	}

	/**
	 * "x1,y1,x2,y2" of a rect area.
	 */
	public static void ParsePoint(String aCoords, IntPoint aTopLeft, IntPoint aBottomRight) {
		String[] c = aCoords.split(",");
		// Fewer than four numbers leave both points untouched; extra numbers are ignored and bad
		// ones become 0.
		if (c.length < 4)
			return;
		aTopLeft.setX(toInt(c[0], 0));
		aTopLeft.setY(toInt(c[1], 0));
		aBottomRight.setX(toInt(c[2], 0));
		aBottomRight.setY(toInt(c[3], 0));
	}

	/**
	 * The HTMLInputElement code of a type name, or aDefault for another name.
	 */
	public static int ParseInputType(String aValue, int aDefault) {
		// The position in this list is the code, from reset 0 to text 7; file uses
		// HTMLInputElement.FILE.
		String[] names = {"reset", "submit", "hidden", "button", "password", "radio", "checkbox", "text"};
		String v = aValue.trim().toLowerCase();
		int i = indexOf(names, v);
		if (i >= 0)
			return i;
		if (v.equals(HTMLStrings.KHStrFile))
			return HTMLInputElement.FILE;
		return aDefault;
	}

	/**
	 * Fills aLocation with the absolute URL of aSrc, resolved against the view's document (and
	 * against a linked sheet while one is being parsed).
	 */
	public static void ParseImageSrc(String aSrc, THcImageLocation aLocation, boolean aImage, boolean aCached) {
		// The helper, its view or the view's document may be missing; without a document, aSrc
		// must already be an absolute URL.
		HTMLHelper helper = HTMLHelper.htmlHelper();
		WebView view = helper != null ? helper.view() : null;
		Document doc = view != null ? view.document() : null;
		URL url = null;
		try {
			url = doc != null ? doc.completeURL(aSrc.trim()) : new URL(aSrc.trim());
		} catch (java.net.MalformedURLException e) {
			url = null;
		}
		// A malformed address only sets m_valid to false.
		aLocation.m_valid = url != null;
		if (url == null)
			return;
		aLocation.m_filename = url.toString();
		// file URLs are general locations; others are image or background downloads depending on
		// aImage.
		if (url.getProtocol().equals("file"))
			aLocation.m_type = THcLocationType.ELTFileGeneral;
		else
			aLocation.m_type = aImage ? THcLocationType.ELTFileHttpImg : THcLocationType.ELTFileHttpBg;
	}
}
