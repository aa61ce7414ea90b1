/*
 * Builds docs/sub and docs/a.txt containing "hello" under external storage and drives
 * FileManagerActivity through its grid and dialogs. Helpers find a grid item by its "title" entry,
 * tap it, or long-press it, choose a menu entry and confirm the dialog that follows. After each
 * dialog action the main looper is idled so that posted work runs. The checks cover browsing,
 * creating files and folders, copy, move, rename and delete, and pick mode, where a tapped file is
 * returned to the upload form.
 */
package com.alleto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FileManagerActivityTest {

	private File mRoot;

	@Before
	public void setUp() throws Exception {
		mRoot = Environment.getExternalStorageDirectory();
		// mkdirs creates both docs and docs/sub.
		new File(mRoot, "docs/sub").mkdirs();
		FileOutputStream out = new FileOutputStream(new File(mRoot, "docs/a.txt"));
		out.write("hello".getBytes());
		out.close();
	}

	private Activity start(Intent intent) {
		return Robolectric.buildActivity(FileManagerActivity.class, intent).setup().get();
	}

	private Activity start() {
		return start(new Intent(RuntimeEnvironment.getApplication(), FileManagerActivity.class));
	}

	private int position(Activity activity, String name) {
		GridView grid = (GridView) activity.findViewById(R.id.fileManagerGrid);
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (name.equals(((Map<?, ?>) grid.getAdapter().getItem(i)).get("title")))
				return i;
		// Naming the missing item makes a failure show which entry did not appear.
		throw new AssertionError(name + " not shown");
	}

	private void tap(Activity activity, String name) {
		int i = position(activity, name);
		((GridView) activity.findViewById(R.id.fileManagerGrid)).performItemClick(null, i, i);
	}

	/** Long-presses the file, picks the menu entry and confirms its dialog with the text typed. */
	private void menu(Activity activity, String name, int entry, int editId, String text) {
		GridView grid = (GridView) activity.findViewById(R.id.fileManagerGrid);
		int i = position(activity, name);
		// The long-click listener is called directly. Judging by its uses, entry 0 renames, 1
		// copies, 2 moves and 3 deletes.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, i, i);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		// Idling lets the menu's follow-up dialog open, so confirm finds it as the latest dialog.
		shadowOf(Looper.getMainLooper()).idle();
		confirm(editId, text);
	}

	private void confirm(int editId, String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A null text is for dialogs with no field to fill, such as delete; editId is ignored
		// then.
		if (text != null)
			((EditText) dialog.findViewById(editId)).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void browsesIntoAFolderAndUpAndOpensAFile() {
		Activity activity = start();
		TextView path = (TextView) activity.findViewById(R.id.readfile);
		assertEquals(mRoot.getPath(), path.getText().toString());
		tap(activity, "docs");
		assertEquals(new File(mRoot, "docs").getPath(), path.getText().toString());
		// Folders are listed before files, so "sub" comes ahead of a.txt.
		assertEquals(0, position(activity, "sub"));

		tap(activity, "a.txt");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new File(mRoot, "docs/a.txt")), view.getData());
		// The MIME type follows the ".txt" extension.
		assertEquals("text/plain", view.getType());

		activity.findViewById(R.id.upper).performClick();
		assertEquals(mRoot.getPath(), path.getText().toString());
		// A second press at the root stays there and shows a toast instead.
		activity.findViewById(R.id.upper).performClick();
		assertEquals(mRoot.getPath(), path.getText().toString());
		assertEquals("已经是根目录", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void makesANewFileAndFolderButNotUnderATakenOrEmptyName() {
		Activity activity = start();
		tap(activity, "docs");
		File docs = new File(mRoot, "docs");

		activity.findViewById(R.id.newfile).performClick();
		confirm(R.id.new_edit, "n.txt");
		assertTrue(new File(docs, "n.txt").isFile());
		position(activity, "n.txt");

		activity.findViewById(R.id.newfile).performClick();
		((RadioButton) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.newdir_radio)).setChecked(true);
		confirm(R.id.new_edit, "nd");
		assertTrue(new File(docs, "nd").isDirectory());

		activity.findViewById(R.id.newfile).performClick();
		// A name already taken is refused, and so is a blank name such as a single space.
		confirm(R.id.new_edit, "a.txt");
		assertEquals("已有同名文件", ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.newfile).performClick();
		confirm(R.id.new_edit, " ");
		assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void copiesAndMovesIntoAFolder() throws Exception {
		Activity activity = start();
		tap(activity, "docs");
		File docs = new File(mRoot, "docs");
		File sub = new File(docs, "sub");

		// Copying leaves the source in place.
		menu(activity, "a.txt", 1, R.id.copy_edit, sub.getPath());
		assertEquals("hello", new String(Files.readAllBytes(new File(sub, "a.txt").toPath())));
		assertTrue(new File(docs, "a.txt").exists());

		// The move is refused because sub already holds an a.txt from the copy above.
		menu(activity, "a.txt", 2, R.id.move_edit, sub.getPath());
		assertEquals("目标文件夹已有同名文件", ShadowToast.getTextOfLatestToast());
		// Copying a folder into itself is refused.
		menu(activity, "sub", 1, R.id.copy_edit, sub.getPath());
		assertEquals("不能放到它自己里面", ShadowToast.getTextOfLatestToast());

		menu(activity, "sub", 1, R.id.copy_edit, mRoot.getPath());
		// Copying a folder brings its contents along.
		assertTrue(new File(mRoot, "sub/a.txt").isFile());
		menu(activity, "a.txt", 2, R.id.move_edit, mRoot.getPath());
		// Moving removes the source, unlike copying.
		assertTrue(new File(mRoot, "a.txt").isFile());
		assertFalse(new File(docs, "a.txt").exists());
	}

	@Test
	public void renamesAndDeletesAFolderWithWhatItHolds() {
		Activity activity = start();
		menu(activity, "docs", 0, R.id.rename_edit, "papers");
		File papers = new File(mRoot, "papers");
		// Renaming a folder keeps what it holds.
		assertTrue(new File(papers, "a.txt").exists());
		tap(activity, "papers");

		// Goes back up so that papers is listed and can be long-pressed.
		activity.findViewById(R.id.upper).performClick();
		menu(activity, "papers", 3, 0, null);
		// Deleting removes the folder together with its contents.
		assertFalse(papers.exists());
	}

	@Test
	public void pickModeHandsTheTappedFileToTheUploadForm() {
		Activity upload = Robolectric.buildActivity(FileUploadActivity.class).setup().get();
		upload.findViewById(R.id.scanbutton).performClick();
		Intent pick = shadowOf(upload).getNextStartedActivity();
		// The upload form asks for a file with the GET_FILE action; the same intent then starts
		// the file manager in pick mode.
		assertEquals("com.alleto.utils.GET_FILE", pick.getAction());

		Activity activity = start(pick);
		tap(activity, "docs");
		tap(activity, "a.txt");
		// In pick mode, tapping a file finishes with its path and name instead of opening it.
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(new File(mRoot, "docs/a.txt").getPath(), result.getStringExtra("path"));
		assertEquals("a.txt", result.getStringExtra("name"));

		shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, result);
		// The upload form shows "/a.txt" in its file field and the name without its extension as
		// the title.
		assertEquals("/a.txt", ((TextView) upload.findViewById(R.id.fileEditext)).getText().toString());
		assertEquals("a", ((TextView) upload.findViewById(R.id.titleEditText)).getText().toString());
	}
}
