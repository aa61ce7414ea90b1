/*
 * Runs real downloads over HTTP and uploads over FTP against the portal server, through the static
 * download and upload managers, and checks the bytes that arrive and the rows left in the task
 * database. Each test clears both managers, starts a transfer, polls with waitFor until a row
 * appears in the database or the task changes state, then compares the file contents. The pause,
 * resume, retry, redirect and range cases are set up by replacing the server's answer for one
 * path. The public static helpers serve, submitData, md5, ftpFile, completedRow and waitFor are
 * shared with the screen tests.
 */
package com.alleto.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.alleto.AlleTo;
import com.alleto.Settings;

import java.io.File;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import portal.PortalServer;

/** Downloads and uploads through the managers, against the portal stand-in (stubs/java/portal). */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
	/**
	 * Holds upload sources and download targets for one test.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	/**
	 * Kept so the tests can call onCreate again and reload the managers from the database, as a
	 * restart would.
	 */
	private AlleTo app;

	@Before
	public void setUp() {
		// Clearing both managers makes the first row of each database table this test's own
		// transfer.
		PortalServer.start();
		app = (AlleTo) RuntimeEnvironment.getApplication();
		DownLoadTaskManager.clear();
		UpLoadTaskManager.clear();
	}

	@After
	public void tearDown() {
		// Paused workers stop writing before the managers are cleared and the temporary folder is
		// removed.
		DownLoadTaskManager.pauseAll();
		UpLoadTaskManager.pauseAll();
		DownLoadTaskManager.clear();
		UpLoadTaskManager.clear();
	}

	@Test
	public void downloadArrivesWholeInANewFolderAndStaysInTheHistoryAcrossRestarts() throws Exception {
		byte[] data = serve("whole.bin", 50000);
		// The folder does not exist yet, so the download must create it.
		File folder = new File(temp.getRoot(), "MzDownLoad");
		Task task = DownLoadTaskManager.download("http://portal.example/down/whole.bin", folder.getPath(), "whole.bin");
		waitFor(() -> completedRow(false) != null);

		assertArrayEquals(data, Files.readAllBytes(new File(folder, "whole.bin").toPath()));
		// A finished download leaves the running list and becomes history entry 0.
		assertEquals(0, DownLoadTaskManager.count());
		HistoryTask done = DownLoadHistoryTaskManager.get(0);
		assertEquals(task.fileName(), done.getFileName());
		assertEquals(data.length, done.getFileSize());
		int count = DownLoadHistoryTaskManager.count();
		// onCreate loads the history rows again without dropping the entries in memory, so the
		// count grows by one and the reloaded entry sits at index count.
		app.onCreate();
		assertEquals(0, DownLoadTaskManager.count());
		assertEquals(count + 1, DownLoadHistoryTaskManager.count());
		assertEquals(task.fileName(), DownLoadHistoryTaskManager.get(count).getFileName());
		// deleting the entry made at completion deletes its row: the next start doesn't bring it back
		done.remove(false);
		// After the row is deleted, a further restart must load nothing new, so the count stays
		// the same.
		count = DownLoadHistoryTaskManager.count();
		app.onCreate();
		assertEquals(count, DownLoadHistoryTaskManager.count());
	}

	@Test
	public void pausedDownloadStopsAndResumesWithARange() throws Exception {
		byte[] data = serve("paused.bin", 150000);
		Task task = DownLoadTaskManager.download("http://portal.example/down/paused.bin", temp.getRoot().getPath(), "paused.bin");
		// After 10000 of 150000 bytes the task is surely mid-transfer when paused.
		waitFor(() -> task.volumeComplete() > 10000);

		task.pause();
		// The byte count is sampled twice to show the worker really stopped, not just that it was
		// flagged.
		assertStops(task, data.length);
		task.resume(false);
		waitFor(() -> completedRow(false) != null);
		// A whole, equal file proves the resumed request carried on from where the pause left off
		// instead of repeating bytes.
		assertArrayEquals(data, Files.readAllBytes(new File(task.fileName()).toPath()));
	}

	@Test
	public void resumedDownloadWaitsForAFreeDownloadSlot() throws Exception {
		serve("first.bin", 150000);
		serve("second.bin", 150000);
		int max = Settings.getMaxTaskCount();
		// One slot makes the second task wait; the old limit is restored in finally so later tests
		// keep their own setting.
		Settings.setMaxTaskCount(1);
		try {
			Task second = DownLoadTaskManager.download("http://portal.example/down/second.bin", temp.getRoot().getPath(), "second.bin");
			waitFor(second::isStarted);
			// Pausing the second task frees the slot for the first.
			second.pause();
			Task first = DownLoadTaskManager.download("http://portal.example/down/first.bin", temp.getRoot().getPath(), "first.bin");
			waitFor(first::isStarted);

			// The slot is taken by the first task, so resuming only queues the second one, with no
			// state yet.
			second.resume(false);
			assertNull(second.state()); // queued: the one download slot is taken
			// Pausing the first task frees the slot, and the queued task must then start without
			// another call.
			first.pause();
			waitFor(second::isStarted);
		} finally {
			Settings.setMaxTaskCount(max);
		}
	}

	@Test
	public void downloadFollowsARelativeRedirectPastALongHeaderLine() throws Exception {
		byte[] data = serve("target.bin", 20000);
		// A 302 with a relative Location tests that the target is resolved against the original
		// host.
		PortalServer.Answer moved = new PortalServer.Answer(302, "text/plain", new byte[0]);
		moved.headers.put("Location", "/down/target.bin");
		// The Link header is over 6000 characters so the response header must be read past one
		// long line.
		moved.headers.put("Link", "<http://portal.example/" + "x".repeat(6000) + ">");
		PortalServer.endpoint(PortalServer.HOST, "/down/moved.bin", request -> moved);
		Task task = DownLoadTaskManager.download("http://portal.example/down/moved.bin", temp.getRoot().getPath(), "moved.bin");
		waitFor(() -> completedRow(false) != null);
		assertArrayEquals(data, Files.readAllBytes(new File(task.fileName()).toPath()));
	}

	@Test
	public void pausedDownloadStartsOverWhenTheServerSendsTheWholeFile() throws Exception {
		byte[] data = serve("norange.bin", 150000);
		// This endpoint ignores Range and always sends the whole file with 200, so a resumed task
		// must start the file over instead of appending.
		PortalServer.endpoint(PortalServer.HOST, "/down/norange.bin", request -> new PortalServer.Answer(200, "application/octet-stream", data));
		Task task = DownLoadTaskManager.download("http://portal.example/down/norange.bin", temp.getRoot().getPath(), "norange.bin");
		waitFor(() -> task.volumeComplete() > 10000);

		task.pause();
		task.resume(false);
		waitFor(() -> completedRow(false) != null);
		assertArrayEquals(data, Files.readAllBytes(new File(task.fileName()).toPath()));
	}

	@Test
	public void rangeOfUnknownSizeFailsItsRequestWhichIsTriedAgain() throws Exception {
		AtomicInteger asked = new AtomicInteger();
		// A 206 whose Content-Range ends in "*" gives no total size.
		PortalServer.Answer unknown = new PortalServer.Answer(206, "application/octet-stream", new byte[100]);
		unknown.headers.put("Content-Range", "bytes 0-99/*");
		PortalServer.endpoint(PortalServer.HOST, "/down/unknown.bin", request -> {
			// Counting requests shows the failed request is sent again, not dropped.
			asked.incrementAndGet();
			return unknown;
		});
		DownLoadTaskManager.download("http://portal.example/down/unknown.bin", temp.getRoot().getPath(), "unknown.bin");
		// the worker thread lives on to retry it, 5 s later
		waitFor(() -> asked.get() >= 2);
	}

	@Test
	public void missingOrRefusedDownloadEndsInErrorAfterItsRetriesAndARetryFetchesIt() throws Exception {
		// Deleting any file left from an earlier run makes the first task fail with a missing
		// file.
		new File(PortalServer.FTP_HOME, "down/late.bin").delete();
		Task task = DownLoadTaskManager.download("http://portal.example/down/late.bin", temp.getRoot().getPath(), "late.bin");
		// nothing listens on port 1
		Task refused = DownLoadTaskManager.download("http://portal.example:1/down/late.bin", temp.getRoot().getPath(), "refused.bin");
		// Download retries five times, 5 s apart
		waitFor(() -> task.isError() && refused.isError());

		byte[] data = serve("late.bin", 8000);
		// resume after an error starts a fresh attempt, and the file served just before makes it
		// succeed.
		task.resume(false);
		waitFor(() -> completedRow(false) != null);
		assertArrayEquals(data, Files.readAllBytes(new File(task.fileName()).toPath()));
	}

	@Test
	public void uploadStoresTheFileOverFtpAndEndsInTheHistory() throws Exception {
		// The name seeds the content, so source always writes the same bytes for "photo.jpg".
		File source = source("photo.jpg", 30000);
		UpLoadTaskManager.upload(source.getPath(), "photo", submitData(md5(source), source.length()));
		waitFor(() -> completedRow(true) != null);

		// completedRow(true) gives the upload's URL, whose path names the file stored under the
		// FTP folder.
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(ftpFile(completedRow(true)).toPath()));
		assertEquals(0, UpLoadTaskManager.count());
		assertEquals(source.getPath(), UpLoadHistoryTaskManager.get(0).getFileName());
		// deleting the history entry deletes its row: the next start doesn't bring it back
		UpLoadHistoryTaskManager.get(0).remove(false);
		// Removing the history entry also deletes its database row, so no completed upload is
		// left.
		assertNull(completedRow(true));
	}

	@Test
	public void pausedUploadResumesWhereTheServerStopped() throws Exception {
		File source = source("big.bin", 100000);
		Task task = UpLoadTaskManager.upload(source.getPath(), "big", submitData(md5(source), source.length()));
		waitFor(() -> task.volumeComplete() > 10000);

		task.pause();
		// An upload must also stop sending between samples and stay short of its 100000 bytes.
		assertStops(task, (int) source.length());
		task.resume(false);
		waitFor(() -> completedRow(true) != null);
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(ftpFile(completedRow(true)).toPath()));
	}

	@Test
	public void pausedUploadStartsOverWhenTheServerLostItsFile() throws Exception {
		File source = source("lost.bin", 100000);
		Task task = UpLoadTaskManager.upload(source.getPath(), "lost", submitData(md5(source), source.length()));
		waitFor(() -> task.volumeComplete() > 10000);

		task.pause();
		// Column 2 of the uploading row holds the FTP URL of the partial file, which is deleted
		// here to make the server lose it.
		Cursor row = UpLoadTaskManager.mDatabase.getUploading();
		row.moveToFirst();
		assertTrue(ftpFile(row.getString(2)).delete());
		row.close();
		task.resume(false);
		// Waiting on error as well makes a failed restart show up at once instead of as a timeout.
		waitFor(() -> completedRow(true) != null || task.isError());
		assertFalse(task.isError());
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(ftpFile(completedRow(true)).toPath()));
	}

	@Test
	public void removingARunningUploadStopsItAndDeletesTheFile() throws Exception {
		File source = source("removed.bin", 100000);
		Task task = UpLoadTaskManager.upload(source.getPath(), "removed", submitData(md5(source), source.length()));
		waitFor(() -> task.volumeComplete() > 4000);

		// remove(true) stops the running upload and also deletes its source file.
		task.remove(true);
		assertStops(task, 100000);
		assertFalse(source.exists());
		assertEquals(0, UpLoadTaskManager.count());
		// The uploading row goes too, so a restart would not bring the task back.
		assertEquals(0, rows(UpLoadTaskManager.mDatabase.getUploading()));
	}

	@Test
	public void uploadEndsInErrorWhenThePortalRefusesItOrItsSize() throws Exception {
		File source = source("refused.bin", 5000);
		// create answers -2 (no md5, as the camera sends for a missing file)
		Task refused = UpLoadTaskManager.upload(source.getPath(), "refused", submitData(null, source.length()));
		// updatesize answers -1: the file that arrived is not the one announced
		Task resized = UpLoadTaskManager.upload(source.getPath(), "resized", submitData(md5(source), source.length() + 1));
		waitFor(() -> refused.isError() && resized.isError());

		// Failed uploads stay listed in the manager, in error, rather than being removed.
		assertEquals(2, UpLoadTaskManager.count());
		assertNull(completedRow(true));
	}

	/**
	 * The first sleep gives the worker time to act on the pause or removal; the second shows the
	 * count no longer moves, and the count must stay below size.
	 */
	private static void assertStops(Task task, int size) throws InterruptedException {
		Thread.sleep(200);
		int done = task.volumeComplete();
		Thread.sleep(300);
		assertEquals(done, task.volumeComplete());
		assertTrue(done < size);
	}

	/**
	 * Polls up to 2500 times, 20 ms apart plus looper work, so about 50 s, enough for five retries
	 * 5 s apart.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; !condition.call(); i++) {
			assertTrue("timed out", i < 2500);
			// Each round drains the main looper so callbacks the managers post there run while the
			// test waits.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** The path of a completed download, or the url of a completed upload, in the task database. */
	public static String completedRow(boolean upload) {
		// Only the first row is read, which is this test's transfer because the managers were
		// cleared in setUp.
		Cursor cursor = upload ? UpLoadTaskManager.mDatabase.getUploaded() : DownLoadTaskManager.mDatabase.getDownloaded();
		// Uploaded rows keep the URL in column 2 and downloaded rows the path in column 3; an
		// empty table gives null.
		String row = cursor.moveToFirst() ? cursor.getString(upload ? 2 : 3) : null;
		cursor.close();
		return row;
	}

	/**
	 * Closes the cursor after counting so no cursor is left open.
	 */
	private static int rows(Cursor cursor) {
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	public static byte[] serve(String name, int size) throws Exception {
		// Downloads are served from the down folder under the FTP home, the same path the download
		// URLs name.
		File file = new File(PortalServer.FTP_HOME, "down/" + name);
		file.getParentFile().mkdirs();
		byte[] data = bytes(name, size);
		Files.write(file.toPath(), data);
		return data;
	}

	private File source(String name, int size) throws Exception {
		return Files.write(new File(temp.getRoot(), name).toPath(), bytes(name, size)).toFile();
	}

	private static byte[] bytes(String name, int size) {
		byte[] data = new byte[size];
		// Seeding from the name's hash gives the same bytes for the same name on every call.
		new Random(name.hashCode()).nextBytes(data);
		return data;
	}

	/** As CameraActivity puts it together. */
	public static String submitData(String md5, long size) {
		// A null md5 is written out as the text "null" by string concatenation.
		return "cid=7&title=test&brief=&category=800&points=0&popedom=1&filetype=bin&filesize=" + size + "&md5=" + md5;
	}

	public static String md5(File file) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
		// BigInteger(1, …) reads the digest as positive, and %032x keeps leading zeros so the hex
		// text is always 32 characters.
		return String.format("%032x", new BigInteger(1, digest));
	}

	public static File ftpFile(String url) throws Exception {
		// Only the URL's path is kept and resolved under the FTP home, the folder the server
		// stores uploads in.
		return new File(PortalServer.FTP_HOME, new URL(url).getPath());
	}
}
