/*
 * Seeds the task database with one unfinished and one finished download, and one of each for
 * uploads, then empties the live queues and runs the application's onCreate again. It checks that
 * the unfinished tasks return to the queues with their progress, the download paused, and that the
 * finished ones are added to the histories.
 */
package com.alleto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alleto.transfer.DownLoadHistoryTaskManager;
import com.alleto.transfer.DownLoadTaskManager;
import com.alleto.transfer.Task;
import com.alleto.transfer.TaskDatabaseHelper;
import com.alleto.transfer.UpLoadHistoryTaskManager;
import com.alleto.transfer.UpLoadTaskManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlleToTest {

	@Test
	public void startRestoresQueuesAndHistoriesFromTheTaskDatabase() {
		AlleTo app = (AlleTo) RuntimeEnvironment.getApplication();
		TaskDatabaseHelper db = new TaskDatabaseHelper(app);
		long running = db.insertDownload("a.zip", "http://portal.example/down/a.zip", "/sdcard/a.zip");
		// Leaves the download at 400 of 1000, which is what the assertions below expect to be
		// restored.
		db.updateDownload(running, 1000, 400);
		long done = db.insertDownload("b.zip", "http://portal.example/down/b.zip", "/sdcard/b.zip");
		db.updateDownload(done, 2000, 2000);
		long up = db.insertUpload("c.jpg", "ftp://portal.example/c.jpg", "/sdcard/c.jpg", "title=c", "7");
		// Leaves the upload at 100 of 300, so it is unfinished; the next upload reaches 500 of
		// 500.
		db.updateUpload(up, 300, 100, "ftp://portal.example/c.jpg", "7");
		long upDone = db.insertUpload("d.jpg", "ftp://portal.example/d.jpg", "/sdcard/d.jpg", "title=d", "8");
		db.updateUpload(upDone, 500, 500, "ftp://portal.example/d.jpg", "8");
		db.close();
		DownLoadTaskManager.clear();
		UpLoadTaskManager.clear();
		// The histories are not cleared, so their sizes are recorded first and checked below for
		// exactly one new entry.
		int downloaded = DownLoadHistoryTaskManager.count();
		int uploaded = UpLoadHistoryTaskManager.count();

		// Calls onCreate a second time on the running application, so it reloads from the rows
		// just written.
		app.onCreate();

		assertEquals(1, DownLoadTaskManager.count());
		Task task = DownLoadTaskManager.get(0);
		assertEquals("a.zip", task.name());
		assertEquals(1000, task.fileSize());
		assertEquals(400, task.volumeComplete());
		assertTrue(task.isPaused());
		assertEquals(1, UpLoadTaskManager.count());
		assertEquals("/sdcard/c.jpg", UpLoadTaskManager.get(0).fileName());
		assertEquals(100, UpLoadTaskManager.get(0).volumeComplete());
		assertEquals(downloaded + 1, DownLoadHistoryTaskManager.count());
		assertEquals("b.zip", DownLoadHistoryTaskManager.get(0).getName());
		assertEquals(2000, DownLoadHistoryTaskManager.get(0).getFileSize());
		assertEquals(uploaded + 1, UpLoadHistoryTaskManager.count());
	}
}
