/*
 * Drives the upload and download manager screens under Robolectric and checks that their list
 * rows, row buttons, long-press menus and dialogs act on the transfer managers' running tasks and
 * history. Every test starts the portal server and empties both managers and both histories first,
 * so each list begins with only its two group headings and flat positions can be hard-coded. Tests
 * act on the screen, then read back the static managers. Rows are only read through row, which
 * drains the main looper and lays the list out first. Waiting and test data come from
 * TransferTest's shared helpers.
 */
package com.alleto;

import static com.alleto.transfer.TransferTest.md5;
import static com.alleto.transfer.TransferTest.serve;
import static com.alleto.transfer.TransferTest.submitData;
import static com.alleto.transfer.TransferTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.alleto.transfer.DownLoadHistoryTaskManager;
import com.alleto.transfer.DownLoadTaskManager;
import com.alleto.transfer.Task;
import com.alleto.transfer.UpLoadHistoryTaskManager;
import com.alleto.transfer.UpLoadTaskManager;
import com.valdedex.webcore.platform.MyTimer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import portal.PortalServer;

/** Jobs 13 and 14: the upload and download managers, through their rows, menus and buttons. */
@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {
	/**
	 * Gives each test its own folder for source files and download targets, removed after the
	 * test.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Empties both running managers and both histories so positions 0 and 1 are the two group
	 * headings when a screen opens.
	 */
	@Before
	public void setUp() {
		PortalServer.start();
		DownLoadTaskManager.clear();
		UpLoadTaskManager.clear();
		DownLoadHistoryTaskManager.removeAll();
		UpLoadHistoryTaskManager.removeAll();
	}

	/**
	 * Pauses before clearing so no worker thread is still sending or writing when the next test
	 * starts.
	 */
	@After
	public void tearDown() {
		DownLoadTaskManager.pauseAll();
		UpLoadTaskManager.pauseAll();
		DownLoadTaskManager.clear();
		UpLoadTaskManager.clear();
	}

	@Test
	public void uploadRowsOpenClearPauseResumeShowDetailsAndDelete() throws Exception {
		// setup() takes the screen through create, start and resume, so its list and adapter exist
		// before any row is read.
		Activity manager = Robolectric.buildActivity(UploadManagerActivity.class).setup().get();
		ExpandableListView list = (ExpandableListView) manager.findViewById(R.id.list);
		File photo = source("photo.jpg", 5000);
		UpLoadTaskManager.upload(photo.getPath(), "photo", submitData(md5(photo), photo.length()));
		// The upload must reach the history before its row can be shown under the history heading.
		waitFor(() -> UpLoadHistoryTaskManager.count() == 1);
		// Position 1 is the history heading, since the running group has no children, so this
		// click opens it and its single entry becomes position 2.
		list.performItemClick(row(list, 1), 1, 1);
		Button button = (Button) row(list, 2).findViewById(R.id.open);
		assertEquals("打开", button.getText().toString());
		button.performClick();
		// Clicking open starts a view intent instead of opening the file in-process, so the test
		// reads it off the shadow activity.
		Intent view = shadowOf(manager).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(photo), view.getData());
		assertEquals("image/jpeg", view.getType());
		// After the history heading was clicked, the screen's delete button empties the history
		// but leaves the uploaded photo on disk.
		manager.findViewById(R.id.delete).performClick();
		assertEquals(0, UpLoadHistoryTaskManager.count());
		assertTrue(photo.exists());

		// At 400000 bytes the upload lasts long enough for it to be paused while still running.
		File big = source("big.bin", 400000);
		Task running = UpLoadTaskManager.upload(big.getPath(), "big", submitData(md5(big), big.length()));
		// Waiting for the first 4000 bytes proves the task is running and listed under the running
		// heading.
		waitFor(() -> running.volumeComplete() > 4000);
		list.performItemClick(row(list, 0), 0, 0);
		// Opening the running group puts its one task at position 1, and the heading's count reads
		// "(1)".
		assertEquals("(1)", groupCount(list, 0));
		button = (Button) row(list, 1).findViewById(R.id.button);
		assertEquals("暂停", button.getText().toString());
		button.performClick();
		assertTrue(running.isPaused());
		// The row is fetched again after the click because the list re-binds its views, and the
		// same button then carries the other label.
		button = (Button) row(list, 1).findViewById(R.id.button);
		assertEquals("继续", button.getText().toString());
		button.performClick();
		assertTrue(running.isStarted());

		// Menu entry 1 opens the details dialog, whose name, size and save path fields come from
		// the running task.
		menu(row(list, 1), 1);
		AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("big", ((TextView) details.findViewById(R.id.name)).getText().toString());
		assertEquals("400000字节", ((TextView) details.findViewById(R.id.size)).getText().toString());
		assertEquals(big.getPath(), ((TextView) details.findViewById(R.id.savepath)).getText().toString());
		menu(row(list, 1), 0);
		// In the running task's delete dialog, item 1 removes the task and also deletes its source
		// file.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(0, UpLoadTaskManager.count());
		assertFalse(big.exists());
	}

	@Test
	public void aFailedDownloadIsRetriedFromItsRowThenOpenedShownAndDeleted() throws Exception {
		// Removing the served file makes every attempt fail, so the task must end in error before
		// the row offers its retry button.
		new File(PortalServer.FTP_HOME, "down/retry.mp3").delete();
		Task task = DownLoadTaskManager.download("http://portal.example/down/retry.mp3", temp.getRoot().getPath(), "retry.mp3");
		Activity manager = Robolectric.buildActivity(DownLoadManagerActivity.class).setup().get();
		// Waiting for this error takes about 25 s, which fits inside waitFor's limit.
		ExpandableListView list = (ExpandableListView) manager.findViewById(R.id.list);
		// Download retries five times, 5 s apart
		waitFor(task::isError);

		// The running group is already open here, so the failed task is the row at position 1.
		Button button = (Button) row(list, 1).findViewById(R.id.button);
		assertEquals("重试", button.getText().toString());
		// The file is served only now, so the retry click is what fetches it.
		serve("retry.mp3", 20000);
		button.performClick();
		waitFor(() -> DownLoadHistoryTaskManager.count() == 1);
		// The completed task must first leave the running group, otherwise position 1 would still
		// be a child row and the click below would not open the history.
		waitForRefresh(list, 1);
		list.performItemClick(row(list, 1), 1, 1);
		button = (Button) row(list, 2).findViewById(R.id.open);
		assertEquals("播放", button.getText().toString());
		button.performClick();
		Intent view = shadowOf(manager).getNextStartedActivity();
		assertEquals(Uri.fromFile(new File(task.fileName())), view.getData());
		// An .mp3 file is opened with the audio type, and its button label differs from the image
		// case above.
		assertEquals("audio/x-mpeg", view.getType());

		menu(row(list, 2), 1);
		AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("20000字节", ((TextView) details.findViewById(R.id.currentsize)).getText().toString());
		menu(row(list, 2), 0);
		// In the history entry's delete dialog, item 0 removes the entry but keeps the downloaded
		// file.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(0, DownLoadHistoryTaskManager.count());
		assertTrue(new File(task.fileName()).exists());

		// clearing the running group drops its tasks and their unfinished files
		File partial = new File(temp.getRoot(), "partial.bin");
		// none.bin is never served, so this task stays unfinished and still owns its target path.
		DownLoadTaskManager.download("http://portal.example/down/none.bin", temp.getRoot().getPath(), "partial.bin");
		// A partial file is written at the target path so the test can check that clearing the
		// group deletes it.
		Files.write(partial.toPath(), new byte[10]);
		// Clicking the running heading makes the following delete act on the running group, not on
		// the history.
		list.performItemClick(row(list, 0), 0, 0);
		manager.findViewById(R.id.delete).performClick();
		assertEquals(0, DownLoadTaskManager.count());
		assertFalse(partial.exists());
	}

	/**
	 * Two tasks are queued, so with the newest listed first, position 2 holds the first task,
	 * none1.
	 */
	@Test
	public void theDeleteDialogRemovesItsOwnTaskWhenAnEarlierOneHasGone() throws Exception {
		DownLoadTaskManager.download("http://portal.example/down/none1.bin", temp.getRoot().getPath(), "none1.bin");
		Task second = DownLoadTaskManager.download("http://portal.example/down/none2.bin", temp.getRoot().getPath(), "none2.bin");
		Activity manager = Robolectric.buildActivity(DownLoadManagerActivity.class).setup().get();
		ExpandableListView list = (ExpandableListView) manager.findViewById(R.id.list);
		// the newest download is listed first
		menu(row(list, 2), 0);
		// The other task is removed while the dialog is open, so the rows shift beneath it.
		second.remove(false);
		// The count drops to zero only if the dialog removes the task it was opened for; going by
		// row position at click time would miss it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(0, DownLoadTaskManager.count());
	}

	@Test
	public void theManagersStopTheirTimersWhenClosed() throws Exception {
		// The same check runs on both screens, which each keep a MyTimer in a private field named
		// mTimer.
		for (Class<? extends Activity> screen : List.of(DownLoadManagerActivity.class, UploadManagerActivity.class)) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
			Field field = screen.getDeclaredField("mTimer");
			field.setAccessible(true);
			// Reflection is needed because the field is private, and the timer is read before
			// destroy so the same instance can be checked after.
			MyTimer timer = (MyTimer) field.get(controller.get());
			assertTrue(timer.isActive());
			controller.destroy();
			assertFalse(timer.isActive());
		}
	}

	/** The list's row at a flat position, after the list has laid out what changed. */
	private static View row(ExpandableListView list, int position) {
		// Draining the main looper first lets any adapter change posted by the screen reach the
		// list.
		shadowOf(Looper.getMainLooper()).idle();
		// A list that has never been measured and laid out has no child views, so an exact 480 by
		// 800 pass is forced.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// Children are indexed from the first visible row, not from the adapter start, so the flat
		// position is shifted by getFirstVisiblePosition.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/**
	 * Reads the count text a group heading shows, through row so the list is laid out first.
	 */
	private static String groupCount(ExpandableListView list, int position) {
		return ((TextView) row(list, position).findViewById(R.id.groupCount)).getText().toString();
	}

	/** Until the screen's timer has refreshed the list: the completed task has left the running group, the history's heading is at position. */
	private static void waitForRefresh(ExpandableListView list, int position) throws Exception {
		// getExpandableListPosition turns the flat position into a packed one, and its type tells
		// a group heading from a child row.
		waitFor(() -> ExpandableListView.getPackedPositionType(list.getExpandableListPosition(position)) == ExpandableListView.PACKED_POSITION_TYPE_GROUP);
	}

	/** Long-presses a row and picks an entry of its pop-up menu: 0 delete, 1 details. */
	private static void menu(View row, int entry) {
		// performLongClick must report the click as handled, or no popup was shown and the menu
		// lookup below would fail.
		assertTrue(row.performLongClick());
		// The popup belongs to the application rather than the activity, so the latest PopupWindow
		// is taken from the application's shadow.
		GridView grid = (GridView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.gridview);
		// A null view is enough here because the grid's click handler goes by the position and id,
		// both set to the entry.
		grid.performItemClick(null, entry, entry);
	}

	/**
	 * Seeding Random with the size gives the same bytes on every run, so an MD5 taken from the
	 * file stays stable.
	 */
	private File source(String name, int size) throws Exception {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		return Files.write(new File(temp.getRoot(), name).toPath(), data).toFile();
	}
}
