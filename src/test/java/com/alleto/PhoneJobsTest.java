/*
 * Drives the whole app through a scripted Phone that takes text commands (click, type, item, wait)
 * and returns what the screen then shows, and checks chat, saved settings, recommending the app
 * and exit. Each test boots a fresh phone after clearing user data and setting the portal version,
 * so no login or screen carries over between tests. The chat test fills the fake portal's shared
 * chat list under its lock before logging in. The settings test boots a second phone to see what a
 * start reads back. The exit test traps System.exit with a security manager to observe the exit
 * code.
 */
package com.alleto;

import static com.alleto.transfer.TransferTest.waitFor;
import static com.alleto.LoginTest.assertShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.alleto.transfer.DownLoadTaskManager;
import com.alleto.transfer.Task;
import com.alleto.transfer.TransferTest;
import com.valdedex.webcore.page.WebSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.net.URL;
import java.security.Permission;

import phone.Phone;
import portal.PortalServices;

/** Jobs 18, 19, 21 and 22: chat, settings at the next start, recommend a friend and exit, as the phone drives them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneJobsTest {
	private Phone phone;

	@Before
	public void setUp() throws Exception {
		// User data is cleared and the portal version set before boot, so both are already in
		// place when the phone starts.
		UserData.clear();
		PortalServices.version = "310";
		phone = new Phone().quiet();
		phone.boot();
	}


	@Test
	public void chatListsRefreshesLoadsOlderPostsOpensSpacesAndShowsAvatars() throws Exception {
		// Locking mChats keeps the fake portal from reading the list while it is refilled.
		// Twenty-five chats with uids 500 to 524 and seconds 00 to 24 give a known order, with
		// writer24 the newest.
		synchronized (PortalServices.mChats) {
			PortalServices.mChats.clear();
			for (int i = 0; i < 25; i++) {
				PortalServices.Chat chat = new PortalServices.Chat();
				chat.uid = String.valueOf(500 + i);
				chat.name = "writer" + i;
				chat.content = "line " + i;
				chat.time = String.format("2020-01-01 10:00:%02d", i);
				PortalServices.mChats.add(chat);
			}
		}
		LoginTest.portalUser("gina", "pw7");
		phone.send("click login");
		phone.send("type username gina");
		phone.send("type password pw7");
		phone.send("click login");
		phone.send("wait 1");
		phone.send("click app");
		String chat = phone.send("item grid 6") + phone.send("wait 2");
		assertShows(chat, "= started ChatActivity", "0: 刷新", "1: writer24 2020-01-01 10:00:24 line 24", "line 5", "21: 更多");
		assertFalse(chat.contains("line 4\n"));

		ListView list = (ListView) phone.top().findViewById(R.id.list);
		// Avatars load after the list appears, so this waits until the first chat row's image
		// holds a decoded bitmap 30 pixels wide.
		waitFor(() -> {
			ImageView image = (ImageView) list.getChildAt(1).findViewById(R.id.image);
			return image.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 30;
		});

		assertShows(phone.send("item list 21") + phone.send("wait 2"), "line 4", "line 0", "26: 更多");
		// A post sent straight to the portal with no user is anonymous; refreshing through row 0
		// then puts it first, above writer24.
		new URL("http://portal.example/ws/chat/add?content=meanwhile").openStream().close();
		assertShows(phone.send("item list 0") + phone.send("wait 2"), "1: 匿名", "meanwhile", "2: writer24");

		phone.send("click write");
		phone.send("type edit hello");
		phone.send("click report");
		// Posting runs in the background, so up to twenty more half-second waits, about ten
		// seconds, allow the chat screen to come back to the front.
		String posted = phone.send("wait 1");
		for (int i = 0; i < 20 && !posted.contains("[ChatActivity activity]"); i++)
			posted = phone.send("wait 0.5");
		assertShows(posted, "[ChatActivity activity]", "1: gina", "hello");
		String uid = UserData.getUserID();
		// The user's own post, now at row 1, opens a browser on that user's space page, keyed by
		// the id that the login stored.
		assertShows(phone.send("item list 1"), "= started BrowserActivity");
		assertEquals("http://blog.community.example/mzp/space.php?uid=" + uid, phone.top().getIntent().getStringExtra("url"));
	}

	@Test
	public void savedSettingsAreAppliedAtTheNextStart() throws Exception {
		phone.send("click menu");
		assertShows(phone.send("item gridview 6"), "= started SettingsActivity");
		phone.send("item fontSpinner 0");
		phone.send("item task 1");
		phone.send("item paginationSpinner 4");
		phone.send("item cashedaysSpinner 2");
		phone.send("type routeEditText /sdcard/Saved/");
		assertShows(phone.send("click save"), "[MainActivity activity]");
		// The live settings are reset to their defaults before the second boot, so the values
		// asserted after it can only come from what the save stored and the start applied again.
		try {
			WebSettings.setDefaultFontSize(18);
			Settings.setMaxTaskCount(3);
			WebSettings.setmaxCachePageCount(6);
			WebSettings.settempFileSaveDays(3);
			Settings.setDownLoadPath("sdcard/MzDownLoad/");
			new Phone().quiet().boot();
			assertEquals(15, WebSettings.defaultFontSize());
			assertEquals(2, Settings.getMaxTaskCount());
			assertEquals(10, WebSettings.maxCachePageCount());
			assertEquals(7, WebSettings.tempFileSaveDays());
			assertEquals("/sdcard/Saved/", Settings.getDownLoadPath());
		} finally {
			// These settings are static and shared by later tests, so the defaults are restored
			// even when an assertion fails.
			WebSettings.setDefaultFontSize(18);
			Settings.setMaxTaskCount(3);
			WebSettings.setmaxCachePageCount(6);
			WebSettings.settempFileSaveDays(3);
			Settings.setDownLoadPath("sdcard/MzDownLoad/");
		}
	}

	@Test
	public void recommendingAFriendHandsAnSmsToTheMessagingApp() throws Exception {
		phone.send("click menu");
		phone.send("item gridview 7");
		// The recommend item is reported as an intent for another app, a VIEW of the SMS type
		// carrying the message text, rather than a started screen.
		assertShows(phone.send("item gridview 3"), "= intent for another app: Intent { act=android.intent.action.VIEW typ=vnd.android-dir/mms-sms",
				"sms_body=发现个好玩又实用的好软件，推荐给你试试。下载地址：wap.portal.example");
	}

	@Test
	public void exitPausesTransfersClosesTheTaskDatabaseAndEndsTheProcess() throws Exception {
		// A 400000-byte file keeps the download running when exit is pressed; passing 10000 bytes
		// shows it has started.
		TransferTest.serve("exit.bin", 400000);
		Task task = DownLoadTaskManager.download("http://portal.example/down/exit.bin", Settings.getDownLoadPath(), "exit.bin");
		waitFor(() -> task.volumeComplete() > 10000);
		// The database handle is taken before exit so that its open state can still be checked
		// afterwards.
		SQLiteDatabase database = DownLoadTaskManager.mDatabase.getReadableDatabase();
		// Holds the exit code; -1 means exit was never called.
		int[] status = { -1 };
		// Every permission is let through, but System.exit becomes a SecurityException that
		// records the code, so the test JVM keeps running.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit " + code);
			}
		});
		try {
			assertShows(phone.send("click exit"), "确 定 要 退 出 么 ?");
			Activity main = phone.top();
			// the dialog's button runs when the phone idles the looper, where the trapped exit is thrown
			assertThrows(SecurityException.class, () -> phone.send("click android:id/button1"));
			assertTrue(main.isFinishing());
		} finally {
			System.setSecurityManager(null);
			task.remove(true);
		}
		// Code 0 is a normal exit; the paused task and the closed database show that exit cleanup
		// ran before the process ended.
		assertEquals(0, status[0]);
		assertTrue(task.isPaused());
		assertFalse(database.isOpen());
	}
}
