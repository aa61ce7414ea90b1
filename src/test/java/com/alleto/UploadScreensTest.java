/*
 * Drives the file-upload form and the camera screen, then checks that each queues an upload that
 * lands byte for byte in the portal server's FTP folder. The form tests fill the fields, press the
 * upload menu, and read back the toast, the finishing state and the submit string stored in the
 * uploaded row. The camera test acts as the camera app: it writes a JPEG to the uri handed out in
 * the capture intent and returns RESULT_OK. Completion is polled with TransferTest's waitFor and
 * completedRow, which read the upload manager's database.
 */
package com.alleto;

import static com.alleto.transfer.TransferTest.completedRow;
import static com.alleto.transfer.TransferTest.ftpFile;
import static com.alleto.transfer.TransferTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.alleto.transfer.TaskDatabaseHelper;
import com.alleto.transfer.UpLoadTaskManager;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import phone.MediaProvider;
import portal.PortalServer;

/** Jobs 12 and 15: the upload form and the camera queue uploads that end on the portal's FTP server. */
@RunWith(RobolectricTestRunner.class)
public class UploadScreensTest {
	/**
	 * Holds the picked files for the form tests.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Before
	public void setUp() {
		// Clearing the upload manager first leaves completedRow with only this test's upload.
		PortalServer.start();
		UpLoadTaskManager.clear();
	}

	@After
	public void tearDown() {
		// Pausing before clearing stops any upload still being sent before the next test runs.
		UpLoadTaskManager.pauseAll();
		UpLoadTaskManager.clear();
	}

	@Test
	public void theFormUploadsThePickedFileWithItsDescription() throws Exception {
		// The customer id set here comes back as cid=9 at the start of the submit string checked
		// below.
		UserData.setCustomerID("9");
		byte[] data = new byte[40000];
		new Random(12).nextBytes(data);
		File song = Files.write(new File(temp.getRoot(), "song.mp3").toPath(), data).toFile();
		// The path and name extras act as a file picked before the form opens.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileUploadActivity.class)
				.putExtra("path", song.getPath()).putExtra("name", "song.mp3");
		Activity form = Robolectric.buildActivity(FileUploadActivity.class, intent).setup().get();
		// The file field shows the name prefixed with a slash, and the title defaults to the name
		// without its extension.
		assertEquals("/song.mp3", text(form, R.id.fileEditext));
		assertEquals("song", text(form, R.id.titleEditText));

		((EditText) form.findViewById(R.id.titleEditText)).setText("我的歌");
		((EditText) form.findViewById(R.id.summaryEditText)).setText("好听");
		((Spinner) form.findViewById(R.id.categorySpinner)).setSelection(3);
		((Spinner) form.findViewById(R.id.permissionSpinner)).setSelection(1);
		((Spinner) form.findViewById(R.id.score)).setSelection(2);
		// Pressing the upload menu checks the fields, queues the upload and closes the form.
		form.findViewById(R.id.up_menu).performClick();

		// The form closes at once, and the toast confirms the task was queued before any bytes are
		// sent.
		assertTrue(form.isFinishing());
		assertEquals("成功添加任务到下载列表，点击菜单上传管理查看", ShadowToast.getTextOfLatestToast());
		waitFor(() -> completedRow(true) != null);
		assertArrayEquals(data, Files.readAllBytes(ftpFile(completedRow(true)).toPath()));
		// A new helper is built on the form's context to read the uploaded rows, and the first row
		// is the only one because the manager was cleared.
		android.database.Cursor row = new TaskDatabaseHelper(form).getUploaded();
		row.moveToFirst();
		// Column 4 holds the submit string: the typed title and summary appear percent-encoded,
		// and the three spinner choices appear as category, points and popedom. The string is also
		// the failure message so a mismatch shows what was sent.
		assertTrue(row.getString(4), row.getString(4).startsWith("cid=9&title=%E6%88%91%E7%9A%84%E6%AD%8C&brief=%E5%A5%BD%E5%90%AC"
				+ "&category=500&points=20&popedom=1&filetype=mp3&filesize=40000&md5="));
		row.close();
	}

	@Test
	public void theFormAsksForATitleAndAFile() {
		// Opened without extras, the form has neither a title nor a file.
		Activity form = Robolectric.buildActivity(FileUploadActivity.class).setup().get();
		form.findViewById(R.id.up_menu).performClick();
		// The title is checked before the file, so an empty form shows only the title message.
		assertEquals("标题不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.titleEditText)).setText("标题");
		form.findViewById(R.id.up_menu).performClick();
		assertEquals("文件不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(0, UpLoadTaskManager.count());
		// A refused form stays open and queues nothing.
		assertTrue(!form.isFinishing());
	}

	@Test
	public void aPhotoTakenIsPreviewedShownInDetailAndUploaded() throws Exception {
		// Registering the media provider lets the content resolver open the uri the camera screen
		// puts in EXTRA_OUTPUT.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		Activity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
		// Setting up the camera screen already launches the capture intent, with no button press
		// needed.
		Intent capture = shadowOf(camera).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// the camera app writes its photo where EXTRA_OUTPUT points
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xFF3366CC);
		try (OutputStream out = camera.getContentResolver().openOutputStream(output)) {
			// Writing the JPEG here does the camera app's part before the result comes back.
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The result has no data intent because the photo is already at EXTRA_OUTPUT.
		shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);

		ImageView preview = (ImageView) camera.findViewById(R.id.image);
		// The preview is drawn at 200 pixels wide from the 400-pixel photo, so it is a scaled
		// copy, not the full image.
		assertEquals(200, preview.getDrawable().getIntrinsicWidth());
		preview.performClick();
		Intent detail = shadowOf(camera).getNextStartedActivity();
		assertEquals(ImageDetailActivity.class.getName(), detail.getComponent().getClassName());
		String path = detail.getStringExtra("path");
		// The photo is saved as a fourteen-digit name under AlleTo/Camera, and the detail screen
		// gets that path.
		assertTrue(path, path.matches(".*/AlleTo/Camera/\\d{14}\\.jpg"));

		((EditText) camera.findViewById(R.id.detail)).setText("蓝天");
		camera.findViewById(R.id.upload).performClick();
		assertTrue(camera.isFinishing());
		waitFor(() -> completedRow(true) != null);
		// The FTP copy is compared with the saved file at that path, not with the bitmap, because
		// the saved file is what gets uploaded.
		assertArrayEquals(Files.readAllBytes(new File(path).toPath()), Files.readAllBytes(ftpFile(completedRow(true)).toPath()));
	}

	@Test
	public void aCameraImageOpensTheFormWithoutAPickedFile() {
		// The imagename and dir extras stand for a camera image, with no path extra for a picked
		// file.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileUploadActivity.class)
				.putExtra("imagename", "shot.jpg").putExtra("dir", temp.getRoot() + "/shot.jpg");
		Activity form = Robolectric.buildActivity(FileUploadActivity.class, intent).setup().get();
		// The form fills the file field and title from the image name, the same way it does for a
		// picked file.
		assertEquals("/shot.jpg", text(form, R.id.fileEditext));
		assertEquals("shot", text(form, R.id.titleEditText));
	}

	/**
	 * Reads a text field's content as a plain string for assertEquals.
	 */
	private static String text(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}
}
