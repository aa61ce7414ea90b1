/*
 * Builds single screens directly with Robolectric, clicks their views and checks the result
 * intents, files, toasts and shared preferences they leave. The image tests write a two-colour
 * JPEG to external storage, rotate it on the detail screen and decode the saved copy.
 * rotateAndSave does the clicks and checks the result, and nearest snaps pixels blurred by JPEG
 * compression to pure red or blue. The mood test posts to the fake portal server as a logged-in
 * user, and the settings test points the web cache at a temporary folder. Tests that change static
 * settings or user data restore them in finally blocks.
 */
package com.alleto;

import static com.alleto.transfer.TransferTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.valdedex.webcore.page.WebSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import portal.PortalServer;
import portal.PortalServices;

/** Jobs 16, 17, 19, 20 and 23: image detail, mood, settings, about, help and the WebKit screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void rotatedImagesAreSavedAsCopiesBesideTheOriginal() throws Exception {
		// left half red, right half blue
		Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		// Red fills x 0 to 99 over the full height and blue the rest, so each rotation can be read
		// from where the two colours end up.
		bitmap.eraseColor(Color.BLUE);
		for (int x = 0; x < 100; x++)
			for (int y = 0; y < 100; y++)
				bitmap.setPixel(x, y, Color.RED);
		File picture = new File(Environment.getExternalStorageDirectory(), "AlleTo/turn.jpg");
		picture.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// JPEG is lossy, so colours are later compared through nearest rather than exactly.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}

		// Rotating right turns 200x100 into 100x200 with the red left half on top, so (50,40) is
		// red and (50,160) blue; the copy adds -1 to the name beside the original.
		Bitmap right = rotateAndSave(picture.getPath(), R.id.rightRoate, "turn-1.jpg");
		assertEquals(100, right.getWidth());
		assertEquals(200, right.getHeight());
		assertEquals(Color.RED, nearest(right.getPixel(50, 40)));
		assertEquals(Color.BLUE, nearest(right.getPixel(50, 160)));
		// Rotating the copy left restores a 200-wide picture with red on the left, and saving
		// turn-1 gives turn-1-1, so the suffix is added to whatever name was opened.
		Bitmap back = rotateAndSave(picture.getParent() + "/turn-1.jpg", R.id.leftRoate, "turn-1-1.jpg");
		assertEquals(200, back.getWidth());
		assertEquals(Color.RED, nearest(back.getPixel(40, 50)));
		assertEquals(Color.BLUE, nearest(back.getPixel(160, 50)));
	}

	@Test
	public void aPictureThatIsGoneOpensEmptyAndSavesNothing() {
		// The file is never created, so the detail screen opens with no picture.
		File gone = new File(temp.getRoot(), "gone.jpg");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageDetailActivity.class).putExtra("path", gone.getPath());
		Activity detail = Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().get();
		// Saving with no picture leaves the screen open and writes nothing, so the temporary
		// folder stays empty.
		detail.findViewById(R.id.save).performClick();
		assertFalse(detail.isFinishing());
		assertEquals(0, temp.getRoot().list().length);
	}

	/**
	 * Taps the picture, then the given rotate button, then save, and expects RESULT_OK with an
	 * imagepath extra naming the copy in the same folder as path; the decoded copy is returned for
	 * pixel checks.
	 */
	private static Bitmap rotateAndSave(String path, int button, String copy) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageDetailActivity.class).putExtra("path", path);
		Activity detail = Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().get();
		detail.findViewById(R.id.pic).performClick();
		detail.findViewById(button).performClick();
		detail.findViewById(R.id.save).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		String saved = shadowOf(detail).getResultIntent().getStringExtra("imagepath");
		assertEquals(new File(new File(path).getParent(), copy).getPath(), saved);
		return BitmapFactory.decodeFile(saved);
	}

	/**
	 * A pixel counts as red when its red channel is above 200 and blue below 60, and as blue the
	 * other way round; a JPEG red of (250,3,5) maps to Color.RED, and anything else is returned as
	 * is so the assertion shows the raw value.
	 */
	private static int nearest(int pixel) {
		return Color.red(pixel) > 200 && Color.blue(pixel) < 60 ? Color.RED
				: Color.blue(pixel) > 200 && Color.red(pixel) < 60 ? Color.BLUE : pixel;
	}

	@Test
	public void aMoodIsPostedAsTheUserAndAFailedPostSaysSo() throws Exception {
		// Starts the fake portal server and logs in user 42, so the posted mood must carry uid 42.
		PortalServer.start();
		UserData.setLogin(true);
		UserData.setUserID("42");
		UserData.setUserName("xiaoming");
		try {
			Activity mood = Robolectric.buildActivity(PublishmoodActivity.class).setup().get();
			EditText detail = (EditText) mood.findViewById(R.id.detail);
			detail.setText("草稿");
			// Clear empties the field, and submitting it empty only shows a toast.
			mood.findViewById(R.id.clear).performClick();
			assertEquals("", detail.getText().toString());
			mood.findViewById(R.id.sumbit).performClick();
			assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());

			detail.setText("今天很开心");
			mood.findViewById(R.id.sumbit).performClick();
			// The post runs in the background, so the test waits for the screen to finish before
			// reading the last mood added to mMoods.
			waitFor(mood::isFinishing);
			assertEquals(Activity.RESULT_OK, shadowOf(mood).getResultCode());
			PortalServices.Mood posted = PortalServices.mMoods.get(PortalServices.mMoods.size() - 1);
			assertEquals("42", posted.uid);
			assertEquals("今天很开心", posted.text);

			// the portal refuses a mood of blanks
			Activity blank = Robolectric.buildActivity(PublishmoodActivity.class).setup().get();
			((EditText) blank.findViewById(R.id.detail)).setText("   ");
			// Blanks pass the screen's own empty check, so the request reaches the portal; its
			// refusal shows the failure toast and keeps the screen open.
			blank.findViewById(R.id.sumbit).performClick();
			waitFor(() -> "发表心情失败".equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(blank.isFinishing());
		} finally {
			// Logs the user out again so the login does not reach later tests.
			UserData.clear();
		}
	}

	@Test
	public void settingsAreAppliedKeptAndReadBackAndTheCacheIsEmptied() throws Exception {
		// the main screen's start sets the cache folder
		File cache = temp.newFolder("MzTempFiles");
		// The cache holds one 1536-byte file, which the screen shows as 1536 / 1024 = 1.50K.
		WebSettings.setTempPath(cache.getPath());
		Files.write(new File(cache, "page.html").toPath(), new byte[1536]);
		try {
			Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
			TextView size = (TextView) settings.findViewById(R.id.cachesize);
			assertEquals("1.50K", size.getText().toString());
			// Deleting the cache empties the folder, and the size label drops to 0.00B.
			settings.findViewById(R.id.deleteCache).performClick();
			assertEquals("0.00B", size.getText().toString());
			assertEquals(0, cache.list().length);

			((Spinner) settings.findViewById(R.id.fontSpinner)).setSelection(2);
			((Spinner) settings.findViewById(R.id.task)).setSelection(0);
			((Spinner) settings.findViewById(R.id.paginationSpinner)).setSelection(4);
			((Spinner) settings.findViewById(R.id.cashedaysSpinner)).setSelection(2);
			((EditText) settings.findViewById(R.id.routeEditText)).setText("/sdcard/Down/");
			// The selections at indexes 2, 0, 4 and 2 become font 20, one task, 10 cached pages
			// and 7 days; saving applies them at once and closes the screen.
			settings.findViewById(R.id.save).performClick();
			assertTrue(settings.isFinishing());
			assertEquals(20, WebSettings.defaultFontSize());
			assertEquals(1, Settings.getMaxTaskCount());
			assertEquals(10, WebSettings.maxCachePageCount());
			assertEquals(7, WebSettings.tempFileSaveDays());
			assertEquals("/sdcard/Down/", Settings.getDownLoadPath());
			// what the main screen applies at the next start
			SharedPreferences kept = settings.getSharedPreferences(ShareSettingData.SETTING_DATA, Activity.MODE_PRIVATE);
			assertEquals(20, kept.getInt(ShareSettingData.FONT_SIZE, 0));
			assertEquals(1, kept.getInt(ShareSettingData.TASK_COUNT, 0));
			assertEquals(10, kept.getInt(ShareSettingData.CACHE_PAGE, 0));
			assertEquals(7, kept.getInt(ShareSettingData.CACHE_DAY, 0));
			assertEquals("/sdcard/Down/", kept.getString(ShareSettingData.DOWNLOAD_PATH, null));

			// A new settings screen reads the kept values back into its spinners and path field,
			// which shows the save round-trips.
			Activity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
			assertEquals("大", ((Spinner) again.findViewById(R.id.fontSpinner)).getSelectedItem());
			assertEquals("1", ((Spinner) again.findViewById(R.id.task)).getSelectedItem());
			assertEquals("10", ((Spinner) again.findViewById(R.id.paginationSpinner)).getSelectedItem());
			assertEquals("7", ((Spinner) again.findViewById(R.id.cashedaysSpinner)).getSelectedItem());
			assertEquals("/sdcard/Down/", ((EditText) again.findViewById(R.id.routeEditText)).getText().toString());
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
	public void aboutHelpAndWebKitOpenWithTheirTexts() throws Exception {
		Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		TextView version = (TextView) about.findViewById(R.id.version);
		assertEquals("版本：3.1.0", version.getText().toString());
		about.findViewById(R.id.exit).performClick();
		assertTrue(about.isFinishing());

		Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		assertEquals("帮助", ((TextView) help.findViewById(R.id.title)).getText().toString());
		assertEquals("菜单：应用中心、上传下载管理、系统设置", ((TextView) help.findViewById(R.id.digit)).getText().toString());

		// The WebView loads in the background, so the test waits for a loaded URL before checking
		// the loading text and progress bar; the home button closes the screen.
		Activity webkit = Robolectric.buildActivity(WebKitActivity.class).setup().get();
		WebView web = (WebView) webkit.findViewById(R.id.wv);
		waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		assertEquals("页面加载中,请稍后", ((TextView) webkit.findViewById(R.id.loading_text)).getText().toString());
		assertNotNull(webkit.findViewById(R.id.progressbar));
		webkit.findViewById(R.id.home).performClick();
		assertTrue(webkit.isFinishing());
	}
}
