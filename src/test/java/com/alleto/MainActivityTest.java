/*
 * Checks the main screen's jobs by booting a Phone and asserting on its transcript. It also checks
 * avatar scaling, retrying a failed avatar download and the APN proxy choice directly. The
 * portal's version, user data and the avatar endpoint are shared state: setUp resets the first
 * two, and the avatar test restores its endpoint in a finally block. Several checks poll with
 * short phone waits because downloads finish on other threads.
 */
package com.alleto;

import static com.alleto.LoginTest.assertShows;
import static com.alleto.transfer.TransferTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;

import com.alleto.net.ProxyConfig;
import com.alleto.transfer.DownLoadHistoryTaskManager;
import com.alleto.transfer.DownLoadTaskManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import phone.ApnProvider;
import phone.Phone;
import portal.PortalServer;
import portal.PortalServices;

/** The main screen's jobs (PLAN jobs 1, 3, 6, 7, 8, 10 and the popup menu), as the phone starts the app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class MainActivityTest {
	private Phone phone;

	@Before
	public void setUp() {
		// UserData and the portal version are static and outlive a test, so both are reset. The
		// phone is built here, but each test boots it itself.
		UserData.clear();
		PortalServices.version = "310";
		phone = new Phone().quiet();
	}


	@Test
	public void startShowsTheHomePageAndTheLoginButtons() throws Exception {
		assertShows(phone.boot() + phone.send("wait 1"), "[MainActivity activity]", "(page AlleTo 首页)", "login \"登录\"",
				"register \"注册\"");
		// the page fills the browser from its top, below the bar that holds the buttons
		assertEquals(0, ((MzBrowser) phone.top().findViewById(R.id.browser)).mzview().getTop());
	}

	@Test
	public void aNewerVersionIsOfferedAtStartAndItsPackageDownloadsWhileTheMenuCheckSaysLatest() throws Exception {
		// A version above 310 makes boot show the update dialog.
		PortalServices.version = "311";
		assertShows(phone.boot() + phone.send("wait 1"), "[MainActivity dialog]", "更新提示", PortalServices.versionDescription);
		// The history count taken before the download lets the loop below notice when this
		// download has finished.
		int downloaded = DownLoadHistoryTaskManager.count();
		assertShows(phone.send("click android:id/button1"), "= toast: 成功添加任务到下载列表");
		// Polls at most 20 times half a second, ten seconds in all, until the history grows.
		for (int i = 0; i < 20 && DownLoadHistoryTaskManager.count() == downloaded; i++)
			phone.send("wait 0.5");
		// The newest finished download is at index 0. The pattern also accepts a numbered name
		// such as AlleTo(1).apk.
		assertTrue(DownLoadHistoryTaskManager.get(0).getName().matches("AlleTo(\\(\\d+\\))?\\.apk"));
		// The saved file must match the served package byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/pages/updates.example/AlleTo.apk").toPath()),
				Files.readAllBytes(new File(DownLoadHistoryTaskManager.get(0).getFileName()).toPath()));

		PortalServices.version = "310";
		// Item 7 turns the menu to its second page, where item 2 is the version check. With the
		// version back at 310, no download task is queued.
		phone.send("click menu");
		phone.send("item gridview 7");
		assertShows(phone.send("item gridview 2") + phone.send("wait 1"), "你当前的版本已经是最新的!");
		assertEquals(0, DownLoadTaskManager.count());
	}

	@Test
	public void loginShowsTheUserAndAvatarAndLogoutBringsTheButtonsBack() throws Exception {
		phone.boot();
		LoginTest.portalUser("heidi", "pw8");
		phone.send("click login");
		phone.send("type username heidi");
		phone.send("type password pw8");
		phone.send("click check_login");
		phone.send("click login");
		assertShows(phone.send("wait 1"), "username \"heidi\"");
		// The avatar is stored in a folder named by the user id, in a file with the same name.
		File avatar = new File("sdcard/Alleto/headImage/" + UserData.getUserID() + "/" + UserData.getUserID());
		for (int i = 0; i < 20 && !avatar.isFile(); i++)
			phone.send("wait 0.5");
		assertTrue(avatar.isFile());
		// One more wait lets the decoded avatar reach the image view after its file appears.
		phone.send("wait 0.5");
		assertNotNull(((BitmapDrawable) ((ImageView) phone.top().findViewById(R.id.headimage)).getDrawable()).getBitmap());

		phone.send("click menu");
		assertShows(phone.send("item gridview 1"), "确 定 要 注 销 登 录 吗?");
		assertShows(phone.send("click android:id/button1"), "login \"登录\"");
		assertFalse(UserData.getLogin());
		// A new boot after clearing memory still shows the login button, so logging out also ended
		// the stored auto-login.
		UserData.clear();
		assertShows(new Phone().quiet().boot(), "login \"登录\"");
	}

	@Test
	public void avatarsThatNeedNoScalingStayDrawable() {
		// Each of the three resizeBitmap variants gets an immutable bitmap that needs no scaling,
		// and the result must not be recycled.
		assertFalse(Robolectric.buildActivity(MainActivity.class).get().resizeBitmap(decoded(30, 30)).isRecycled());
		assertFalse(new HeadImageManager(RuntimeEnvironment.getApplication()).resizeBitmap(decoded(30, 20)).isRecycled());
		assertFalse(new HeadImageInfo().resizeBitmap(decoded(30, 20)).isRecycled());
	}

	/** A decoded, so immutable, bitmap, as avatars are. */
	private static Bitmap decoded(int width, int height) {
		// Encoding to PNG and decoding back yields an immutable bitmap, which a created one is
		// not.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		return BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
	}

	@Test
	public void anAvatarWhoseDownloadFailedIsDownloadedAtTheNextAsk() throws Exception {
		PortalServer.start();
		// Deleting the cached avatar of uid 77 makes the first ask download it.
		new File("sdcard/Alleto/headImage/77/77").delete();
		HeadImageManager manager = new HeadImageManager(RuntimeEnvironment.getApplication());
		// The endpoint answers 500 only for this ask. The finally block puts the real handler back
		// so later asks and tests get images.
		PortalServer.endpoint(PortalServer.HOST, "/ws/user/avatar/image", request -> new PortalServer.Answer(500, "text/plain", new byte[0]));
		try {
			assertNull(ask(manager, "77"));
		} finally {
			PortalServer.endpoint(PortalServer.HOST, "/ws/user/avatar/image", PortalServices::avatarImage);
		}
		// The failed download is not remembered, so the second ask fetches the image.
		assertNotNull(ask(manager, "77"));
	}

	private static Bitmap ask(HeadImageManager manager, String uid) throws Exception {
		// Single-element arrays let the callback lambda hand back results that are read after
		// waiting.
		Bitmap[] answer = new Bitmap[1];
		boolean[] answered = new boolean[1];
		// Nothing is cached for this uid, so loadDrawable returns null and answers only through
		// the callback.
		assertNull(manager.loadDrawable(uid, bitmap -> {
			answer[0] = bitmap;
			answered[0] = true;
		}));
		waitFor(() -> answered[0]);
		return answer[0];
	}

	@Test
	public void onlyAMobileNetworkGoesThroughItsApnsProxy() {
		Robolectric.setupContentProvider(MzBrowserTest.Apn.class, ApnProvider.AUTHORITY);
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = network(ConnectivityManager.TYPE_MOBILE), wifi = network(ConnectivityManager.TYPE_WIFI);
		try {
			// A WAP row with a proxy and a port, served by the provider registered above.
			MzBrowserTest.Apn.row = new Object[] {1, "WAP", "cmwap", "proxy.example", "80"};
			shadowOf(connectivity).setActiveNetworkInfo(mobile);
			ProxyConfig.init(RuntimeEnvironment.getApplication());
			assertTrue(ProxyConfig.isValid());
			assertEquals("proxy.example:80", ProxyConfig.hostAndPort());
			// ProxyConfig closes the cursor it queried.
			assertTrue(MzBrowserTest.Apn.last.isClosed());
			shadowOf(connectivity).setActiveNetworkInfo(wifi);
			ProxyConfig.update();
			// On Wi-Fi no proxy is used, even though the APN row still names one.
			assertFalse(ProxyConfig.isValid());

			shadowOf(connectivity).setActiveNetworkInfo(mobile);
			ProxyConfig.update();
			// Back on mobile, a row with an empty proxy and a null port also gives no proxy.
			MzBrowserTest.Apn.row = new Object[] {1, "Internet", "cmnet", "", null};
			ProxyConfig.update();
			assertFalse(ProxyConfig.isValid());
		} finally {
			// Clearing the active network and updating again leaves later tests with no proxy.
			shadowOf(connectivity).setActiveNetworkInfo(null);
			ProxyConfig.update();
		}
	}

	private static NetworkInfo network(int type) {
		// A connected network of the given type whose extra info reads internet.
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(info).setExtraInfo("internet");
		return info;
	}

	@Test
	public void theAppCentreListsSevenEntriesAndGatesTheGameBehindLogin() throws Exception {
		phone.boot();
		assertShows(phone.send("click app"), "= started AppActivity", "0: 拇指游", "1: 下载", "2: 空间", "3: 论坛", "4: 充值",
				"5: 资讯", "6: 灌水");
		// The first entry needs a login, so the login screen opens with the login action and the
		// game's address in its url extra.
		assertShows(phone.send("item grid 0"), "= started LoginActivity");
		assertEquals("com.alleto.main.login", phone.top().getIntent().getAction());
		assertEquals("http://game.example/login.php", phone.top().getIntent().getStringExtra("url"));
		phone.send("key back");
		// Entry 5 opens the in-app browser. The extra wait shows that its page loaded without the
		// error page.
		assertShows(phone.send("item grid 5") + phone.send("wait 1"), "= started BrowserActivity", "(page ");
		assertFalse(phone.send("wait 0.5").contains("页面载入出错"));
	}

	@Test
	public void thePopupMenuReachesEveryScreenAndFeedbackOpensItsForm() throws Exception {
		phone.boot();
		// Screens by menu position on the first page. A null entry is skipped.
		String[] first = {"LoginActivity", null, "RegisterActivity", "LoginActivity", "FileManagerActivity", "CameraActivity",
				"SettingsActivity"};
		for (int i = 0; i < first.length; i++) {
			if (first[i] == null)
				continue;
			phone.send("click menu");
			assertShows(phone.send("item gridview " + i), "= started " + first[i]);
			phone.send("key back");
		}
		String[] more = {"UploadManagerActivity", "DownLoadManagerActivity", null, null, "BrowserActivity", "HelpActivity",
				"AboutActivity"};
		// Item 7 turns to the second page and back closes the menu, so from here on the menu
		// reopens on that page.
		phone.send("click menu");
		phone.send("item gridview 7");
		phone.send("key back");
		for (int i = 0; i < more.length; i++) {
			if (more[i] == null)
				continue;
			// the menu opens again on its second page
			phone.send("click menu");
			String opened = phone.send("item gridview " + i) + phone.send("wait 1");
			assertShows(opened, "= started " + more[i]);
			// Only the browser entry is checked further, for the feedback page.
			if (more[i].equals("BrowserActivity"))
				assertShows(opened, "(page 意见反馈)");
			phone.send("key back");
		}
		// After every back, the main screen is on top again.
		assertShows(phone.send("wait 0.3"), "[MainActivity activity]");
	}
}
