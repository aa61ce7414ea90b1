/*
 * Drives the engine through an MzBrowser laid out at 320 by 480 in a plain activity. It works
 * against the portal server, started once for the class, and in a few tests against small raw
 * socket servers. Pages are opened by address and awaited with loaded, or built in memory with
 * page. Elements are found by type and attribute with first, tapped through real touch events, and
 * checked by page text, properties or pixels of a drawn bitmap. Client records the engine's calls
 * to its host in calls, and waitFor runs the main looper between checks so that posted work can
 * finish.
 */
package com.alleto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;

import com.valdedex.webcore.dom.Node;
import com.valdedex.webcore.loader.Cache;
import com.valdedex.webcore.loader.CachedImage;
import com.valdedex.webcore.loader.CachedResource;
import com.valdedex.webcore.loader.CachedResourceClient;
import com.valdedex.webcore.loader.CookieManager;
import com.valdedex.webcore.html.HTMLAnchorElement;
import com.valdedex.webcore.html.HTMLDocument;
import com.valdedex.webcore.html.HTMLElement;
import com.valdedex.webcore.html.HTMLElementTypeId;
import com.valdedex.webcore.html.HTMLFormElement;
import com.valdedex.webcore.html.HTMLImageElement;
import com.valdedex.webcore.html.HTMLInputElement;
import com.valdedex.webcore.html.HTMLRenderElement;
import com.valdedex.webcore.html.HTMLSelectElement;
import com.valdedex.webcore.html.HTMLTextElement;
import com.valdedex.webcore.page.WebSettings;
import com.valdedex.webcore.page.WebView;
import com.valdedex.webcore.page.WebViewClient;
import com.valdedex.webcore.platform.FormData;
import com.valdedex.webcore.platform.IntRect;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import phone.ApnProvider;
import portal.PortalServer;

/** The engine's jobs through MzBrowser/MzBrowserView against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MzBrowserTest {
	/**
	 * The portal's home page, which is also the base address of documents built by page().
	 */
	private static final String HOME = "http://blog.portal.example/mzp/mzindex.php";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private MzBrowser browser;
	private WebView web;
	/** What reached the engine's client, one "method args" line a call. */
	private final List<String> calls = new ArrayList<String>();

	@BeforeClass
	public static void startPortal() {
		PortalServer.start();
	}

	@Before
	public void setUp() throws Exception {
		// APN queries reach the plain ApnProvider unless a test registers its own.
		Robolectric.setupContentProvider(ApnProvider.class, ApnProvider.AUTHORITY);
		Application app = RuntimeEnvironment.getApplication();
		// These are set before the browser is built, so anything it reads from the telephony
		// service at creation finds them.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("352000000007310");
		// Engine temp files go under this test's TemporaryFolder, which JUnit deletes after each
		// test.
		WebSettings.setTempPath(temp.newFolder("temp") + "/");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		browser = new MzBrowser(activity, null);
		activity.setContentView(browser);
		// The layout matches the 320 by 480 bitmaps that draw() paints and the rectangle
		// Client.windowRect returns.
		browser.layout(0, 0, 320, 480);
		web = browser.mzview().view();
		// Installed last, so every client call made during a test reaches the recorder.
		browser.mzview().setWebViewClientListener(new Client());
	}

	private void waitFor(BooleanSupplier done) throws InterruptedException {
		// Gives up after 15 seconds. Each round sleeps 20 ms and then idles the main looper, so
		// that work posted to the main thread can run.
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private HTMLDocument loaded(String url) throws InterruptedException {
		// The load must have stopped and the document's address must start with the given one.
		// Because this is a prefix match, an address that gains a trailing slash or a query still
		// counts.
		waitFor(() -> !web.loader().isLoading() && web.document() != null && web.document().url().toString().startsWith(url));
		return web.htmlDocument();
	}

	private HTMLDocument open(String url) throws InterruptedException {
		browser.openUrl(url);
		return loaded(url);
	}

	/** All text of the page, in document order. */
	private String text() {
		StringBuilder s = new StringBuilder();
		// Walks from the body in document order. Nodes that are not text add nothing.
		for (Node n = web.htmlDocument().body(); n != null; n = n.traverseNextNode(null))
			if (n instanceof HTMLTextElement)
				for (HTMLTextElement.CTextBlock b : ((HTMLTextElement) n).m_blockArray)
					s.append(String.join("", b.m_textArray));
		return s.toString();
	}

	/** A page written here, parsed and laid out as a load does it. */
	private HTMLDocument page(String html) throws Exception {
		// Follows the steps of a load without the network. The document gets the home address as
		// its base, is opened and marked as parsing, and is set on the view before parsing.
		// finishParsing ends it as a load would.
		HTMLDocument doc = (HTMLDocument) HTMLDocument.create(web);
		doc.setURL(new URL(HOME));
		doc.open(null);
		doc.setParsing(true);
		web.setDocument(doc);
		doc.parser().parse(html, doc, 0);
		doc.finishParsing();
		return doc;
	}

	private HTMLRenderElement first(HTMLElementTypeId type, String property, String value) {
		// Every node after the body is cast to an element. "name" is read through name(), and any
		// other attribute through getProperty with an empty default. Throws when nothing matches,
		// so a bare call asserts that the element exists.
		for (Node n = web.htmlDocument().body(); n != null; n = n.traverseNextNode(null))
			if (((HTMLElement) n).typeId() == type
					&& value.equals(property.equals("name") ? ((HTMLElement) n).name() : ((HTMLElement) n).getProperty(property, "")))
				return (HTMLRenderElement) n;
		throw new AssertionError("no " + type + " " + property + "=" + value);
	}

	private HTMLRenderElement link(String href) {
		return first(HTMLElementTypeId.EElementTypeA, "href", href);
	}

	/** A finger's tap on the element, through the view's touch handling. */
	private void tap(HTMLRenderElement e) {
		// Touches the centre of the element's display rectangle: down, then up 50 ms later, so the
		// view sees a short tap.
		IntRect r = e.displayRect();
		float x = r.left() + r.width() / 2f;
		float y = r.top() + r.height() / 2f;
		long now = SystemClock.uptimeMillis();
		browser.mzview().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		browser.mzview().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private Bitmap draw() {
		// The bitmap has the browser's laid-out size, so display rectangles map straight to
		// pixels.
		Bitmap bitmap = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
		browser.mzview().draw(new Canvas(bitmap));
		return bitmap;
	}

	private int pixelAt(Bitmap bitmap, HTMLRenderElement e) {
		IntRect r = e.displayRect();
		// Reads the centre pixel, in the same coordinates that tap uses.
		return bitmap.getPixel(r.left() + r.width() / 2, r.top() + r.height() / 2);
	}

	private static boolean near(int color, int expected) {
		// Compares the blue, green and red bytes (shifts 0, 8 and 16), each within 12, and ignores
		// alpha. For example, 0x1F6BC8 is near 0x1565C0 because the byte differences are 10, 6 and
		// 8.
		for (int shift = 0; shift < 24; shift += 8)
			if (Math.abs((color >> shift & 0xFF) - (expected >> shift & 0xFF)) > 12)
				return false;
		return true;
	}

	@Test
	public void homePageRendersStylesSheetsAndImages() throws Exception {
		HTMLDocument doc = open(HOME);
		assertEquals("AlleTo 首页", doc.title());
		HTMLImageElement logo = (HTMLImageElement) first(HTMLElementTypeId.EElementTypeImg, "src", "img/logo.png");
		HTMLImageElement photo = (HTMLImageElement) first(HTMLElementTypeId.EElementTypeImg, "src", "img/photo.jpg");
		HTMLRenderElement banner = (HTMLRenderElement) logo.parentNode();
		// Drawing waits until both images, the banner's background from the linked sheet and that
		// background's image have all loaded.
		waitFor(() -> logo.m_srcImage.loaded() && photo.m_srcImage.loaded() && banner.m_style.Style().hasEBackImage()
				&& banner.m_style.Style().BackgroundImage().loaded());
		Bitmap shot = draw();
		// The shot is written to target/home.png, replacing any earlier one.
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The logo is sampled near its left edge, 5 across and 16 down, rather than at its centre.
		assertTrue(near(shot.getPixel(logo.displayRect().left() + 5, logo.displayRect().top() + 16), 0x1565C0));
		assertTrue(near(pixelAt(shot, photo), 0xFB8C00));
		// the linked sheet's url() background, and the text of a <span style>
		assertTrue(near(shot.getPixel(banner.displayRect().right() - 3, banner.displayRect().top() + 3), 0xE3F2FD));
		// Counts pixels near the span's green across the whole shot. More than 20 means its text
		// was drawn in that colour.
		int green = 0;
		for (int y = 0; y < 480; y++)
			for (int x = 0; x < 320; x++)
				if (near(shot.getPixel(x, y), 0x2E7D32)) green++;
		assertTrue(green > 20);
	}

	@Test
	public void linkBackForwardAndReload() throws Exception {
		HTMLDocument home = open(HOME);
		tap(link("http://bbs.example/mzp/bbs/index.php"));
		HTMLDocument bbs = loaded("http://bbs.example/mzp/bbs/index.php");
		assertTrue(text().contains("AlleTo 论坛"));
		// History keeps the same document objects, so back and forward return them rather than
		// reloading.
		browser.goBack();
		assertSame(home, web.document());
		browser.goForward();
		assertSame(bbs, web.document());
		browser.reload();
		// A reload builds a new document for the same address.
		waitFor(() -> web.document() != bbs && !web.loader().isLoading());
		assertEquals("http://bbs.example/mzp/bbs/index.php", web.document().url().toString());
	}

	@Test
	public void getFormSendsItsFieldsAndCookiesComeBack() throws Exception {
		open("http://bbs.example/mzp/bbs/index.php");
		// The value is set on the element directly, without the editor.
		first(HTMLElementTypeId.EElementTypeInput, "name", "q").setProperty("value", "下载");
		HTMLSelectElement board = (HTMLSelectElement) web.htmlDocument().getElementById(HTMLElementTypeId.EElementTypeSelect).get(0);
		// Index 2 is the option whose value is tech, as the submitted address shows.
		board.setSelectedIndex(2);
		tap(first(HTMLElementTypeId.EElementTypeInput, "type", "submit"));
		// The query arrives as the UTF-8 percent encoding of the typed value, and board comes from
		// the selected option.
		loaded("http://bbs.example/mzp/bbs/search.php?q=%E4%B8%8B%E8%BD%BD&board=tech");
		assertTrue(text(), text().contains("客户端下载慢怎么办") && text().contains("共 1 条") && !text().contains("上次搜索"));
		// the second search carries the cookie the first one set
		tap(link("index.php"));
		loaded("http://bbs.example/mzp/bbs/index.php");
		tap(first(HTMLElementTypeId.EElementTypeInput, "type", "submit"));
		loaded("http://bbs.example/mzp/bbs/search.php?q=");
		// The empty search still shows the term of the earlier one, which only the cookie carried
		// over.
		assertTrue(text(), text().contains("上次搜索：下载") && text().contains("共 2 条"));
	}

	@Test
	public void postFormSendsItsFieldsAndTheTimerReturns() throws Exception {
		open("http://app.portal.example/feedback/index.xhtml");
		first(HTMLElementTypeId.EElementTypeInput, "name", "name").setProperty("value", "小明");
		// Tapping the textarea binds it to the shared editor, so the text set on m_edit becomes
		// its value.
		tap(first(HTMLElementTypeId.EElementTypeTextArea, "name", "content"));
		web.m_edit.setText("界面很好");
		// The reply checkbox is ticked and the radio with value bad is chosen by tapping, as a
		// user would.
		tap(first(HTMLElementTypeId.EElementTypeInput, "name", "reply"));
		tap(first(HTMLElementTypeId.EElementTypeInput, "value", "bad"));
		tap(first(HTMLElementTypeId.EElementTypeInput, "type", "submit"));
		loaded("http://app.portal.example/feedback/send.php");
		assertTrue(text(), text().contains("谢谢 小明") && text().contains("内容：界面很好") && text().contains("类别：idea")
				&& text().contains("满意度：bad") && text().contains("回复：需要") && text().contains("来源：client"));
		// After the thank-you page, the form loads again without any action from the test.
		loaded("http://app.portal.example/feedback/index.xhtml");
	}

	@Test
	public void resetButtonEmptiesTheForm() throws Exception {
		open("http://app.portal.example/feedback/index.xhtml");
		HTMLRenderElement name = first(HTMLElementTypeId.EElementTypeInput, "name", "name");
		name.setProperty("value", "小明");
		// Reset clears the value set above. The empty submit that follows gets the server's answer
		// for missing content.
		tap(first(HTMLElementTypeId.EElementTypeInput, "type", "reset"));
		assertEquals("", name.getProperty("value", ""));
		tap(first(HTMLElementTypeId.EElementTypeInput, "type", "submit"));
		loaded("http://app.portal.example/feedback/send.php");
		assertTrue(text(), text().contains("请填写内容。"));
	}

	@Test
	public void formControlsShowAndKeepTheirOwnValues() throws Exception {
		open("http://game.example/login.php");
		List<String> drawn = new ArrayList<String>();
		// A Canvas subclass records every string drawn, so the check sees what the password field
		// painted.
		browser.mzview().draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.add(text);
			}
		});
		// The password shows as six asterisks and never as its own text.
		assertTrue(drawn.toString(), drawn.contains("******") && !drawn.contains("secret"));
		// the list's 确定 without a tap on a row keeps the selection
		open("http://app.portal.example/feedback/index.xhtml");
		HTMLRenderElement kind = first(HTMLElementTypeId.EElementTypeSelect, "name", "kind");
		tap(kind);
		// The dialog is the latest one that Robolectric saw, and idling runs the click's handler.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("idea", kind.getProperty("value", ""));
	}

	@Test
	public void theSharedEditorKeepsEachControlsText() throws Exception {
		// max-length=3 equals the length of "one", so field a starts full.
		page("<form><input type=text name=a value=one max-length=3><input type=text name=b value=two>"
				+ "<textarea name=t>three</textarea></form>");
		HTMLRenderElement a = first(HTMLElementTypeId.EElementTypeInput, "name", "a");
		HTMLRenderElement b = first(HTMLElementTypeId.EElementTypeInput, "name", "b");
		HTMLRenderElement t = first(HTMLElementTypeId.EElementTypeTextArea, "name", "t");
		tap(a);
		// Tapping b moves the shared editor from a to b, so the text set next belongs to b.
		tap(b);
		web.m_edit.setText("typed text");
		assertEquals("typed text", web.m_edit.getText().toString());
		assertEquals("three", t.getProperty("value", ""));
		// Setting another control's value leaves the editor's text alone.
		t.setProperty("value", "new");
		assertEquals("typed text", web.m_edit.getText().toString());
		// a new page while b is being edited
		page("<p>next</p>");
		// Leaving the page writes the editor's text back to b only, and a keeps its original
		// value.
		assertEquals("one", a.getProperty("value", ""));
		assertEquals("typed text", b.getProperty("value", ""));
	}

	@Test
	public void readOnlyAndDisabledControlsAreNotEdited() throws Exception {
		page("<input type=text name=r value=fixed readonly=true><textarea name=rt readonly=true>fixed</textarea>"
				+ "<input type=text name=w><textarea name=d disabled=true>off</textarea><select name=s disabled=true><option>x</option></select>");
		// Before any tap, the editor has no text watchers.
		assertTrue(shadowOf(web.m_edit).getWatchers().isEmpty());
		HTMLRenderElement r = first(HTMLElementTypeId.EElementTypeInput, "name", "r");
		HTMLRenderElement rt = first(HTMLElementTypeId.EElementTypeTextArea, "name", "rt");
		tap(r);
		web.m_edit.setText("changed");
		tap(rt);
		// Both read-only controls keep their value even though text is set while each is being
		// edited.
		web.m_edit.setText("changed");
		tap(first(HTMLElementTypeId.EElementTypeInput, "name", "w"));
		assertEquals("fixed", r.getProperty("value", ""));
		assertEquals("fixed", rt.getProperty("value", ""));
		assertTrue(shadowOf(web.m_edit).getWatchers().isEmpty());
		HTMLRenderElement d = first(HTMLElementTypeId.EElementTypeTextArea, "name", "d");
		HTMLRenderElement s = first(HTMLElementTypeId.EElementTypeSelect, "name", "s");
		tap(d);
		tap(s);
		// Tapping the disabled textarea and list gives neither of them focus.
		assertFalse(d.focused() || s.focused());
	}

	@Test
	public void formsOfPlainAttributesSubmitAndPaint() throws Exception {
		HTMLDocument doc = page("<form id=f title=t><input name=q value=a><input id=k value=b></form><input type=submit value=Go>"
				+ "<div style='width:6'><textarea>some words</textarea></div>");
		HTMLFormElement form = (HTMLFormElement) doc.getElementById("f");
		// a name the form does not know gives back the buffer
		assertEquals("zh", form.getProperty("lang", "zh"));
		// The input without a name is sent under its id, so both fields appear: q=a and k=b.
		assertEquals("q=a&k=b", form.createFormData("").flattenToString());
		// a submit button outside any form does nothing
		tap(first(HTMLElementTypeId.EElementTypeInput, "type", "submit"));
		// the textarea is narrower than its insets
		draw();
	}

	@Test
	public void multipartFormSendsTheChosenFile() throws Exception {
		File shot = temp.newFile("shot.png");
		try (FileOutputStream out = new FileOutputStream(shot)) {
			// 1234 zero bytes, the size the upload page must report.
			out.write(new byte[1234]);
		}
		open("http://portal.example/customer/");
		// Tapping the file input asks the client to pick a file, and the path is then given
		// directly.
		tap(first(HTMLElementTypeId.EElementTypeInput, "type", "file"));
		assertTrue(calls.contains("checkFile"));
		browser.setUpLoadFilePath(shot.getPath());
		draw();
		tap(first(HTMLElementTypeId.EElementTypeInput, "type", "submit"));
		// The multipart post arrives with the file's name and its 1234-byte size.
		loaded("http://portal.example/customer/upload.php");
		assertTrue(text(), text().contains("截图：shot.png（1234 字节）"));
	}

	@Test
	public void gifFramesAdvance() throws Exception {
		open(HOME);
		HTMLImageElement gif = (HTMLImageElement) first(HTMLElementTypeId.EElementTypeImg, "src", "img/anim.gif");
		waitFor(() -> gif.m_srcImage.loaded());
		// Three decoded frames. The pixel drawn first belongs to the first frame.
		assertEquals(3, gif.m_srcImage.gifCount);
		int before = pixelAt(draw(), gif);
		// Waits for the animation to reach frame 1, whose centre is green and differs from the
		// first frame.
		waitFor(() -> gif.m_srcImage.decode.getFrameIndex() == 1);
		assertTrue(near(pixelAt(draw(), gif), 0x43A047));
		assertNotEquals(before, pixelAt(draw(), gif));
	}

	@Test
	public void clientCommandsReachTheClient() throws Exception {
		open("http://portal.example/customer/");
		tap(link("cmd://sendsms:address=10086;content=TD;mode=0"));
		tap(link("cmd://open:url=http://portal.example/news/;target=_blank"));
		open("http://game.example/login.php");
		tap(link("cmd://login:url=http://game.example/login.php"));
		open("http://portal.example/down/");
		// The relative download address is resolved against the page, and the folder is the
		// client's getDownLoadPath under the temp folder.
		tap(link("cmd://download:url=/down/files/readme.txt;filename=readme.txt"));
		assertEquals("[sendSMS 10086 TD 0, open http://portal.example/news/ _blank, Login http://game.example/login.php, "
				+ "download http://portal.example/down/files/readme.txt " + temp.getRoot() + "/down readme.txt]",
				calls.toString());
	}

	@Test
	public void pageCommandsChangeValuesDisplayScrollAndHistory() throws Exception {
		open("http://game.example/login.php");
		HTMLInputElement bet = (HTMLInputElement) web.htmlDocument().getElementById("bet");
		tap(link("cmd://add:id=bet;value=5;max=100"));
		tap(link("cmd://mul:id=bet;value=2;max=100"));
		tap(link("cmd://sub:id=bet;value=5;min=0"));
		// Add 5, multiply by 2 and subtract 5 end at 25 only from a start of 10: 15, 30, 25.
		assertEquals("25", bet.getProperty("value", ""));
		tap(link("cmd://setvalue:id=bet;value=10"));
		assertEquals("10", bet.getProperty("value", ""));
		HTMLDocument game = web.htmlDocument();
		HTMLDocument money = open("http://portal.example/money/");
		tap(link("cmd://checked:id=agree"));
		assertTrue(((HTMLInputElement) money.getElementById("agree")).isChecked());
		// Going back from the money page makes the game page current, so opening news next places
		// it right after the game page.
		web.goBack();

		HTMLDocument news = open("http://portal.example/news/");
		HTMLRenderElement n1 = (HTMLRenderElement) news.getElementById("n1");
		tap(link("cmd://switchdisplay:id=n1"));
		assertTrue(n1.hidden());
		tap(link("cmd://switchdisplay:id=n1"));
		assertFalse(n1.hidden());
		tap(link("cmd://goto:id=n3"));
		HTMLRenderElement n3 = (HTMLRenderElement) news.getElementById("n3");
		// goto scrolls the body by n3's offset from the body's top.
		assertEquals(n3.frameRect().top() - news.body().frameRect().top(), news.body().scrollbar().pos());
		tap(link("cmd://bottom"));
		assertTrue(news.body().scrollbar().pos() > 0);
		tap(link("cmd://back"));
		assertSame(game, web.document());
		// The loader takes a command address directly, as well as from a tapped link.
		web.loader().urlSelected("cmd://forward");
		assertSame(news, web.document());
		tap(link("cmd://top"));
		assertEquals(0, news.body().scrollbar().pos());
		web.loader().urlSelected("cmd://refresh");
		// refresh, like reload, builds a new document.
		waitFor(() -> web.document() != news && !web.loader().isLoading());
		assertNotSame(news, web.document());
	}

	@Test
	public void missingPageShowsTheErrorPage() throws Exception {
		browser.openUrl("http://portal.example/no/such/page.xhtml");
		waitFor(() -> !web.loader().isLoading());
		assertTrue(text(), text().contains("页面载入出错"));
		// first throws when nothing matches, so this checks that the error page offers a refresh
		// link.
		link("cmd://refresh");
	}

	/**
	 * A server of this machine on a free port (the hosts file's names reach it) that answers each
	 * request with the raw answer of the first path prefix that matches; "" drops the connection.
	 */
	private int rawServer(String... prefixAndAnswer) throws Exception {
		// Port 0 picks a free port, and binding to the loopback address keeps it on this machine.
		// 50 is the queue length.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			while (true) {
				try (Socket socket = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
					// The second word of the request line is the path. The headers are read up to
					// the blank line and ignored.
					String path = in.readLine().split(" ")[1];
					for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {}
					// The arguments are pairs of prefix then answer, and the first matching prefix
					// wins. With no match or an empty answer nothing is written, and leaving the
					// try block closes the socket.
					for (int i = 0; i < prefixAndAnswer.length; i += 2)
						if (path.startsWith(prefixAndAnswer[i])) {
							socket.getOutputStream().write(prefixAndAnswer[i + 1].getBytes(StandardCharsets.UTF_8));
							break;
						}
				} catch (Exception e) {
					// the next connection
				}
			}
		});
		// A daemon thread, so the endless accept loop does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
		return server.getLocalPort();
	}

	private String sentCookies(CookieManager cookies, String url) throws Exception {
		HttpURLConnection request = (HttpURLConnection) new URL(url).openConnection();
		// Asks the manager which cookies belong to the url's host, and returns the Cookie header,
		// or "null" when none was set.
		cookies.setCookies(request, request.getURL().getHost());
		return String.valueOf(request.getRequestProperty("Cookie"));
	}

	@Test
	public void cookiesOfEveryLineAreSentByDomainDateAndPath() throws Exception {
		// An expiry far ahead, so these cookies stay live.
		String later = "; expires=Fri, 31-Dec-2099 23:59:59 GMT";
		// /a sets a cookie for the host's domain, two whose expiries have passed (written in two
		// date styles) and a session cookie. /b sets three cookies for the c22 domain, two of them
		// with paths.
		int port = rawServer("/a", "HTTP/1.1 200 OK\r\nContent-Length: 0\r\nSet-Cookie: k93=2; domain=blog.portal.example\r\n"
				+ "Set-Cookie: k115=3; expires=Thu, 01 Jan 2015 00:00:00 GMT\r\nSet-Cookie: k79=4; expires=Thu, 01-Jan-2015 00:00:00 GMT\r\n"
				+ "Set-Cookie: k60=1\r\n\r\n",
				"/b", "HTTP/1.1 200 OK\r\nSet-Cookie: k33a=5; domain=.c22.example; path=/a" + later + "\r\nSet-Cookie: k33b=6; domain=.c22.example; path=/b"
				+ later + "\r\nSet-Cookie: k121=7; domain=.c22.example" + later + "\r\nContent-Length: 0\r\n\r\n");
		CookieManager cookies = new CookieManager();
		// The connection goes to localhost, but the cookies are stored as coming from the host
		// passed as the second argument.
		cookies.storeCookies((HttpURLConnection) new URL("http://localhost:" + port + "/a").openConnection(), "blog.portal.example");
		String sent = sentCookies(cookies, "http://blog.portal.example/mzp/");
		// The session cookie and the domain cookie are sent back. Both expired ones are dropped,
		// whichever date style they use.
		assertTrue(sent, sent.contains("k60=1") && sent.contains("k93=2") && !sent.contains("k115") && !sent.contains("k79"));
		// persisted rows, read back for a host whose domain has none in memory
		cookies.storeCookies((HttpURLConnection) new URL("http://localhost:" + port + "/b").openConnection(), "x.y.c22.example");
		sent = sentCookies(cookies, "http://www.c22.example/a/1");
		// k33a's path /a matches /a/1 and k121 has no path, while k33b's path /b does not match.
		assertTrue(sent, sent.contains("k33a=5") && sent.contains("k121=7") && !sent.contains("k33b"));
	}

	@Test
	public void droppedEmptyTruncatedAndRelativelyRedirectedLoadsEnd() throws Exception {
		// drop closes at once, empty is a zero-length page, half promises chunks but stops, moved
		// redirects to a relative address, and here sends its declared length.
		int port = rawServer("/drop", "", "/empty", "HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: 0\r\n\r\n",
				"/half", "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n10\r\n<html><body>half",
				"/moved", "HTTP/1.1 302 Found\r\nLocation: here?x=1\r\nContent-Length: 0\r\n\r\n",
				"/here", "HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: 30\r\n\r\n<html><body>arrived</body></ht");
		String base = "http://blog.portal.example:" + port;
		open(base + "/drop");
		assertTrue(text(), text().contains("页面载入出错"));
		open(base + "/empty");
		// An empty answer gives a page with no text, not the error page.
		assertEquals("", text());
		// The chunk size 10 is hexadecimal, so 16 bytes, exactly the length of <html><body>half.
		// The closing zero chunk never comes before the socket closes.
		open(base + "/half");
		assertTrue(text(), text().contains("页面载入出错"));
		browser.openUrl(base + "/moved");
		// Content-Length 30 counts <html><body> (12), arrived (7), </body> (7) and </ht (4), so
		// the body is complete even though its HTML is cut. here?x=1 resolves against /moved.
		loaded(base + "/here?x=1");
		assertTrue(text(), text().contains("arrived"));
	}

	/** An image of blog.portal.example at path that is answered only once release is counted down. */
	private static void heldImage(String path, CountDownLatch release) throws IOException {
		// The served bytes are the home page's logo, so the held image decodes once it is
		// released.
		byte[] png = Files.readAllBytes(new File(PortalServer.PAGES, "blog.portal.example/mzp/img/logo.png").toPath());
		PortalServer.endpoint("blog.portal.example", path, request -> {
			// Each request blocks on the latch for up to 20 seconds before answering.
			release.await(20, TimeUnit.SECONDS);
			return new PortalServer.Answer(200, "image/png", png);
		});
	}

	@Test
	public void queuedImagesLoadWhileOthersWaitOrFail() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		// Two images on the page hang until the latch is released, while the two logos after them
		// must still load.
		heldImage("/t22/slow.png", release);
		String logo = "http://blog.portal.example/mzp/img/logo.png?t22=";
		PortalServer.endpoint("portal.example", "/t22/slow.xhtml", request -> PortalServer.html("<html><body>"
				+ "<img src='http://blog.portal.example/t22/slow.png?1'><img src='http://blog.portal.example/t22/slow.png?2'>"
				+ "<img src='" + logo + "1'><img src='" + logo + "2'></body></html>"));
		PortalServer.endpoint("portal.example", "/t22/gone.xhtml", request -> PortalServer.html("<html><body>"
				+ "<img src='/t22/none1.png'><img src='/t22/none2.png'><img src='/t22/none3.png'><img src='" + logo + "3'></body></html>"));
		try {
			open("http://portal.example/t22/slow.xhtml");
			// The second logo is queued behind both held images, so its load shows that the queue
			// moves past requests that are still waiting.
			HTMLImageElement queued = (HTMLImageElement) first(HTMLElementTypeId.EElementTypeImg, "src", logo + "2");
			waitFor(() -> queued.m_srcImage.loaded());
		} finally {
			// Released in finally, so the held requests end even when the wait fails.
			release.countDown();
		}
		// Three images the portal does not serve fail one after another, and the fourth still
		// loads.
		open("http://portal.example/t22/gone.xhtml");
		HTMLImageElement last = (HTMLImageElement) first(HTMLElementTypeId.EElementTypeImg, "src", logo + "3");
		waitFor(() -> last.m_srcImage.loaded());
	}

	@Test
	public void aStyleSheetsImageAndTheQueuedImagesAllLoad() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		heldImage("/t30/slow.png", release);
		// The sheet's image is asked for first, and the rest of the sheet takes a while to parse.
		StringBuilder css = new StringBuilder(".banner { background-image:url(/mzp/img/bg.png?t30) }\n");
		for (int i = 0; i < 5000; i++)
			css.append(".r").append(i).append(" { color:#123456; padding:4; margin:4 2 }\n");
		PortalServer.endpoint("blog.portal.example", "/t30/site.css", request -> new PortalServer.Answer(200, "text/css", css.toString().getBytes()));
		String photo = "http://blog.portal.example/mzp/img/photo.jpg?t30";
		PortalServer.endpoint("portal.example", "/t30/page.xhtml", request -> PortalServer.html("<html><head>"
				+ "<link rel='stylesheet' type='text/css' href='http://blog.portal.example/t30/site.css'></head><body>"
				+ "<div class='banner'>b</div><img src='http://blog.portal.example/t30/slow.png?1'>"
				+ "<img src='http://blog.portal.example/t30/slow.png?2'><img src='" + photo + "'></body></html>"));
		try {
			open("http://portal.example/t30/page.xhtml");
			HTMLImageElement queued = (HTMLImageElement) first(HTMLElementTypeId.EElementTypeImg, "src", photo);
			// As in the test above, the photo after the two held images must load while they wait.
			waitFor(() -> queued.m_srcImage.loaded());
		} finally {
			release.countDown();
		}
		List<CachedImage> images = new ArrayList<CachedImage>();
		// A node counts once: its style's background image if it has one, otherwise its own image.
		// This finds the banner and the three img elements.
		for (Node n = web.htmlDocument().body(); n != null; n = n.traverseNextNode(null))
			if (n.m_style.Style().BackgroundImage() != null)
				images.add(n.m_style.Style().BackgroundImage());
			else if (n instanceof HTMLImageElement)
				images.add(((HTMLImageElement) n).m_srcImage);
		assertEquals(4, images.size());
		// All four must finish, the sheet's background included, once the held images are
		// released.
		waitFor(() -> images.stream().allMatch(CachedImage::loaded));
	}

	@Test
	public void stopEndsTheLoad() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		PortalServer.endpoint("portal.example", "/t22/late.xhtml", request -> {
			release.await(20, TimeUnit.SECONDS);
			return PortalServer.html("<html><body>late</body></html>");
		});
		browser.openUrl("http://portal.example/t22/late.xhtml");
		// The stop comes right after openUrl, while the endpoint is still held.
		browser.stop();
		boolean loading = web.loader().isLoading();
		// The loading state is read before the held answer is released, so the stop is seen before
		// any data can arrive.
		release.countDown();
		loaded("http://portal.example/t22/late.xhtml");
		// Asserted only after the held endpoint thread is freed and the page has settled.
		assertFalse(loading);
	}

	@Test
	public void wapAnswersAreFetchedAgainWithTheirForm() throws Exception {
		byte[] png = Files.readAllBytes(new File(PortalServer.PAGES, "blog.portal.example/mzp/img/logo.png").toPath());
		AtomicInteger asked = new AtomicInteger();
		// The first ask gets a WAP-typed answer and every later ask the real PNG, so the image
		// loads only if it is fetched again.
		PortalServer.endpoint("blog.portal.example", "/t22/wap.png", request -> asked.incrementAndGet() == 1
				? new PortalServer.Answer(200, "text/vnd.wap.xml", "gateway".getBytes()) : new PortalServer.Answer(200, "image/png", png));
		AtomicInteger posted = new AtomicInteger();
		// Only the first POST is answered WAP-typed. GETs and the second POST get the form page
		// showing the v that was sent.
		PortalServer.endpoint("portal.example", "/t22/wap.xhtml", request -> "POST".equals(request.method) && posted.incrementAndGet() == 1
				? new PortalServer.Answer(200, "text/vnd.wap.xml", "gateway".getBytes())
				: PortalServer.html("<html><body>v=" + request.param("v") + "<img src='http://blog.portal.example/t22/wap.png'>"
						+ "<form method='post'><input type='text' name='v' value='x'><input type='submit'></form></body></html>"));
		open("http://portal.example/t22/wap.xhtml");
		HTMLImageElement image = (HTMLImageElement) first(HTMLElementTypeId.EElementTypeImg, "src", "http://blog.portal.example/t22/wap.png");
		waitFor(() -> image.m_srcImage.loaded());
		tap(first(HTMLElementTypeId.EElementTypeInput, "type", "submit"));
		// Two POSTs mean the form was sent again, and v=x at the start of the text shows its field
		// came along.
		waitFor(() -> posted.get() == 2 && !web.loader().isLoading());
		assertTrue(text(), text().startsWith("v=x"));
	}

	@Test
	public void postWithoutEnctypeIsUrlEncoded() throws Exception {
		PortalServer.endpoint("portal.example", "/t22/form.php", request -> PortalServer.html("<html><body>v=" + request.param("v") + "</body></html>"));
		open("http://portal.example/t22/form.php");
		FormData data = new FormData();
		data.appendData("v=x");
		// Empty enctype and target. The relative action resolves against the current page.
		web.loader().submitForm("POST", "form.php", data, "", "");
		// The server finds v only in a URL-encoded body.
		waitFor(() -> text().equals("v=x"));
	}

	@Test
	public void unparsableAddressesAndFailuresLeaveTheCacheUsable() throws Exception {
		String logo = "http://blog.portal.example/mzp/img/logo.png?t22=data";
		PortalServer.endpoint("portal.example", "/t22/data.xhtml", request -> PortalServer.html(
				"<html><body><img src='data:image/png;base64,AAAA'><img src='" + logo + "'></body></html>"));
		open("http://portal.example/t22/data.xhtml");
		HTMLImageElement image = (HTMLImageElement) first(HTMLElementTypeId.EElementTypeImg, "src", logo);
		waitFor(() -> image.m_srcImage.loaded());
		// An address that cannot be parsed yields no sheet.
		assertNull(Cache.cache().requestStyleSheet(null, "no sheet", true, null));
		// a reload with no data leaves no recycled bitmap behind
		CachedImage reloaded = new CachedImage(null, new URL("http://blog.portal.example/t22/r.png"), 0);
		reloaded.m_image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// The bitmap was set by hand before a reload with null data.
		reloaded.data(null, true);
		assertTrue(reloaded.image() == null || !reloaded.image().isRecycled());
		// the error is set when the clients hear of the failure
		boolean[] seen = new boolean[1];
		CachedImage failed = new CachedImage(null, new URL("http://blog.portal.example/t22/f.png"), 0);
		failed.addResourceClient(new CachedResourceClient() {
			public void setStyleSheet(boolean needLayout, String sheetText) {}
			public void notifyFinished(CachedResource resource) {}
			public void notifyFailed(CachedResource resource) { seen[0] = resource.errorOccurred(); }
			public void setScript(String url, String scriptText) {}
			public void notifyImageLoaded(boolean incremental, CachedResource image) {}
		});
		// didFail notifies the client, which reads errorOccurred at that moment.
		failed.didFail();
		assertTrue(seen[0]);
	}

	/** The phone's preferred APN: no row when row is null. */
	/** The phone's APN settings with the row a test gives, or none; the last answer is kept. */
	public static class Apn extends ApnProvider {
		/**
		 * Static because Robolectric creates the provider instance, so a test sets the row before
		 * the query runs.
		 */
		static Object[] row;
		/**
		 * The last cursor handed out, kept so a test can check that its caller closed it.
		 */
		static Cursor last;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// A row is given in this column order: _id, name, apn, proxy, port.
			MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "name", "apn", "proxy", "port"});
			if (row != null)
				cursor.addRow(row);
			return last = cursor;
		}
	}

	@Test
	public void loadsWithoutAnApnRowAndThroughTheCarrierProxy() throws Exception {
		// With no row the load goes out directly and must not show the error page.
		Apn.row = null;
		Robolectric.setupContentProvider(Apn.class, ApnProvider.AUTHORITY);
		open("http://portal.example/news/");
		assertFalse(text(), text().contains("页面载入出错"));
		// a WAP APN's proxy (here a portal host's port 80) is asked for an address with no path
		Apn.row = new Object[] {1, "WAP", "cmwap", "analytics.portal.example", "80"};
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network's extra info now matches the row's apn column.
		shadowOf(network.getActiveNetworkInfo()).setExtraInfo("cmwap");
		// The proxy's root page echoes the X-Online-Host header the request carried.
		PortalServer.endpoint("analytics.portal.example", "/", request -> PortalServer.html("<html><body>" + request.header("X-Online-Host") + "</body></html>"));
		open("http://portal.example");
		// The page text is the requested host, so the request went to the proxy with that header.
		assertEquals("portal.example", text());
	}

	/** The host side of the engine: records what reaches it. */
	private class Client implements WebViewClient {
		public void open(String url, String target) { calls.add("open " + url + " " + target); }
		public void repaint(IntRect rect) {}
		/**
		 * Every request for user data gets a logged-in user with id 7.
		 */
		public void setUserData(HashMap<String, String> userData) {
			userData.put("logined", "true");
			userData.put("userId", "7");
			userData.put("username", "tester");
			userData.put("userPassword", "pw");
			userData.put("userCustomerId", "0");
		}
		public void didStartLoading() {}
		public void didStopLoading() {}
		public void download(String url, String path, String title) { calls.add("download " + url + " " + path + " " + title); }
		public void sendSMS(String address, String content, String mode) { calls.add("sendSMS " + address + " " + content + " " + mode); }
		public void Login(String url) { calls.add("Login " + url); }
		public void openorcloseMenu() {}
		/**
		 * Matches the 320 by 480 layout set in setUp.
		 */
		public Rect windowRect() { return new Rect(0, 0, 320, 480); }
		/**
		 * A folder under the temp folder, which the download command test expects in its recorded
		 * line.
		 */
		public String getDownLoadPath() { return temp.getRoot() + "/down"; }
		/**
		 * Recorded so the file input test can check that a file was asked for.
		 */
		public void checkFile() { calls.add("checkFile"); }
		public void goHome() {}
	}
}
