/*
 * Drives the whole app through a scripted Phone: boot, text commands that return a transcript, and
 * top() for the front activity. The checks cover the browser screen and the main screen's methods
 * that the web engine calls. setUp resets user data, the download queue and the static
 * PortalServices.version before booting. tearDown pauses and then empties the queues.
 * downloadCentre, pick and web are shared helpers for reaching the page, choosing a file and
 * getting the WebView.
 */
package com.alleto;

import static com.alleto.LoginTest.assertShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;

import com.alleto.transfer.DownLoadTaskManager;
import com.alleto.transfer.UpLoadTaskManager;
import com.valdedex.webcore.dom.Document;
import com.valdedex.webcore.page.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import phone.Phone;
import portal.PortalServices;

/** The browser screen (job 9): reached from the app centre, its toolbar, and the engine's calls to it and to the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowserActivityTest {
	private Phone phone;

	@Before
	public void setUp() throws Exception {
		UserData.clear();
		DownLoadTaskManager.clear();
		// A static field shared by every test, so it is set again before each boot.
		PortalServices.version = "310";
		phone = new Phone().quiet();
		phone.boot();
	}

	@After
	public void tearDown() {
		// Pausing before clearing stops a download still running from carrying into the next test.
		DownLoadTaskManager.pauseAll();
		DownLoadTaskManager.clear();
		UpLoadTaskManager.clear();
	}


	/** The download centre page of the app centre, in a BrowserActivity. */
	private BrowserActivity downloadCentre() throws Exception {
		phone.send("click app");
		// Both transcripts are joined so one assertShows can see the started activity and the
		// loaded page title together.
		assertShows(phone.send("item grid 1") + phone.send("wait 1"), "= started BrowserActivity", "loading_text \"下载中心\"");
		return (BrowserActivity) phone.top();
	}

	/** Taps the named file in the file manager that the last call started. */
	private void pick(String name) throws Exception {
		String files = phone.send("wait 0");
		assertShows(files, "= started FileManagerActivity");
		// The file list prints rows as "N: name". Pattern.quote makes dots in the name literal,
		// and the trailing newline stops "pick.txt" from matching a longer name.
		Matcher row = Pattern.compile("(\\d+): " + Pattern.quote(name) + "\n").matcher(files);
		assertTrue(files, row.find());
		phone.send("item fileManagerGrid " + row.group(1));
	}

	private static WebView web(android.app.Activity activity) {
		// The main screen and the browser screen hold their MzBrowser under different view ids.
		View browser = activity.findViewById(activity instanceof MainActivity ? R.id.browser : R.id.mzbrowser);
		return ((MzBrowser) browser).mzview().view();
	}

	@Test
	public void opensTheUrlAndTheToolbarGoesBackForwardReloadsAndHome() throws Exception {
		BrowserActivity browser = downloadCentre();
		((MzBrowser) browser.findViewById(R.id.mzbrowser)).openUrl("http://portal.example/news/");
		assertShows(phone.send("wait 1"), "loading_text \"新闻\"");
		// Kept for identity checks: forward must bring back this same Document, while reload must
		// build a new one.
		Document news = web(browser).document();
		assertShows(phone.send("click back"), "(page 下载中心)");
		assertShows(phone.send("click forward"), "(page 新闻)");
		assertSame(news, web(browser).document());
		phone.send("click load");
		assertShows(phone.send("wait 1"), "(page 新闻)");
		assertNotSame(news, web(browser).document());
		assertShows(phone.send("click home"), "[AppActivity activity]");
	}

	@Test
	public void engineCallsOpenLoginPickFilesDownloadAndHandOff() throws Exception {
		LoginTest.portalUser("frank", "pw5");
		BrowserActivity browser = downloadCentre();

		// "_blank" opens a second BrowserActivity; goHome on that one returns to the first.
		browser.open("http://portal.example/news/", "_blank");
		assertShows(phone.send("wait 1"), "= started BrowserActivity", "(page 新闻)");
		assertNotSame(browser, phone.top());
		((BrowserActivity) phone.top()).goHome();
		phone.send("wait 0");
		assertSame(browser, phone.top());

		browser.Login("http://game.example/login.php");
		assertShows(phone.send("wait 0"), "= started LoginActivity");
		phone.send("type username frank");
		phone.send("type password pw5");
		phone.send("click login");
		// After logging in, the original browser is back on top showing the page the login was
		// for.
		assertShows(phone.send("wait 1"), "[BrowserActivity activity]", "(page 游戏大厅)");

		File picked = new File(Environment.getExternalStorageDirectory(), "pick.txt");
		new FileOutputStream(picked).close();
		browser.checkFile();
		pick("pick.txt");
		assertSame(browser, phone.top());
		assertEquals(picked.getPath(), web(browser).getUpLoadFilePath());

		assertEquals(Settings.getDownLoadPath(), browser.getDownLoadPath());
		File readme = new File(browser.getDownLoadPath(), "readme.txt");
		// Deleting first means a non-empty file can only come from this download.
		readme.delete();
		browser.download("http://portal.example/down/files/readme.txt", browser.getDownLoadPath(), "readme.txt");
		assertShows(phone.send("wait 1"), "= toast: 成功添加任务到下载列表");
		assertTrue(readme.length() > 0);

		browser.sendSMS("10086", "TD", "0");
		// sendSMS hands off to another app through a SENDTO intent that carries the body.
		assertShows(phone.send("wait 0"), "= intent for another app: Intent { act=android.intent.action.SENDTO", "sms_body=TD");

		View menu = browser.findViewById(R.id.menu_bar);
		int shown = menu.getVisibility();
		// Each call flips the menu bar's visibility, so two calls restore it.
		browser.openorcloseMenu();
		assertTrue(menu.getVisibility() != shown);
		browser.openorcloseMenu();
		assertEquals(shown, menu.getVisibility());

		browser.goHome();
		assertShows(phone.send("wait 0"), "[AppActivity activity]");
	}

	@Test
	public void mainScreenCallsLogInThenOpenThePagePickFilesDownloadAndSendSms() throws Exception {
		LoginTest.portalUser("grace", "pw6");
		MainActivity main = (MainActivity) phone.top();
		main.Login("http://portal.example/news/");
		assertShows(phone.send("wait 0"), "= started LoginActivity");
		phone.send("type username grace");
		phone.send("type password pw6");
		phone.send("click login");
		// From the main screen, the login returns to MainActivity, which then shows the username
		// and the requested page.
		assertShows(phone.send("wait 1"), "[MainActivity activity]", "username \"grace\"", "(page 新闻)");

		File picked = new File(Environment.getExternalStorageDirectory(), "main.txt");
		new FileOutputStream(picked).close();
		main.checkFile();
		pick("main.txt");
		assertEquals(picked.getPath(), web(main).getUpLoadFilePath());

		File readme = new File(main.getDownLoadPath(), "home.txt");
		readme.delete();
		main.download("http://portal.example/down/files/readme.txt", main.getDownLoadPath(), "home.txt");
		assertShows(phone.send("wait 1"), "= toast: 成功添加任务到下载列表");
		assertTrue(readme.length() > 0);

		main.sendSMS("10086", "TD", "0");
		assertShows(phone.send("wait 0"), "= intent for another app: Intent { act=android.intent.action.SENDTO", "sms_body=TD");
	}
}
