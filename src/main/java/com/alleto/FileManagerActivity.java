/*
 * Browses external storage in a grid and manages the files in it. showDir is the one place that
 * lists a folder and rebuilds the grid, and it sets mCurrent and mFiles from the same sorted
 * array, so a grid position indexes mFiles directly. Every dialog that changes the disk ends with
 * showDir(mCurrent) to keep the two in step. Taps open folders or act on files; long presses go
 * through one menu to the rename, copy, move and delete dialogs, each of which checks its target
 * before touching the file. mGetFile, fixed in onCreate from the intent's action, turns a file tap
 * into a result for the caller, as BrowserActivity.checkFile expects.
 */
package com.alleto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.alleto.utils.MyUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * 文件管理: shows the folders and files of external storage in a grid, folders first. A tapped
 * folder opens, a tapped file is handed to the viewer for its MIME type; a long press offers
 * rename, copy, move and delete. Started with the action com.alleto.utils.GET_FILE, a tapped
 * file is returned instead, as "path" and "name".
 */
public class FileManagerActivity extends Activity implements OnItemClickListener, OnItemLongClickListener {

	/**
	 * Must match the action that BrowserActivity.checkFile sets on its intent.
	 */
	private static final String GET_FILE_ACTION = "com.alleto.utils.GET_FILE";
	private GridView mGrid;
	private TextView mPathText;
	private File mRoot;
	private File mCurrent;
	/**
	 * The files of mCurrent in grid order.
	 */
	private File[] mFiles;
	private boolean mGetFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// The layout is picked by orientation once per creation, so both layouts must define every
		// id looked up below.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			setContentView(R.layout.myfile_land);
		else
			setContentView(R.layout.myfile_port);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		mGetFile = GET_FILE_ACTION.equals(getIntent().getAction());
		((TextView) findViewById(R.id.title)).setText(mGetFile ? "选择文件" : "文件管理");

		mPathText = (TextView) findViewById(R.id.readfile);
		mGrid = (GridView) findViewById(R.id.fileManagerGrid);
		mGrid.setOnItemClickListener(this);
		mGrid.setOnItemLongClickListener(this);

		Button upper = (Button) findViewById(R.id.upper);
		upper.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Browsing stays inside external storage.
				if (mCurrent.equals(mRoot))
					toast("已经是根目录");
				else
					showDir(mCurrent.getParentFile());
			}
		});
		Button newfile = (Button) findViewById(R.id.newfile);
		newfile.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				newDialog();
			}
		});

		// mRoot is the top of browsing; the up button compares mCurrent against it.
		mRoot = Environment.getExternalStorageDirectory();
		showDir(mRoot);
	}

	private void showDir(File dir) {
		File[] files = dir.listFiles();
		// An unreadable folder lists as empty.
		if (files == null)
			files = new File[0];
		// Folders come before files, and names compare ignoring case: folder "music" and files
		// "B.txt" and "a.jpg" list as music, a.jpg, B.txt.
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				if (a.isDirectory() != b.isDirectory())
					return a.isDirectory() ? -1 : 1;
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for (File f : files) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// Only two icons: one for folders and one generic icon for every file.
			map.put("icon", f.isDirectory() ? R.drawable.fileicon_dir : R.drawable.file);
			map.put("title", f.getName());
			data.add(map);
		}
		mGrid.setAdapter(new SimpleAdapter(this, data, R.layout.grid_items,
				new String[] { "icon", "title" }, new int[] { R.id.f_icon, R.id.f_title }));
		// The fields are set from the same sorted array that built the adapter, so grid position n
		// is always mFiles[n].
		mCurrent = dir;
		mFiles = files;
		mPathText.setText(dir.getPath());
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File f = mFiles[position];
		if (f.isDirectory()) {
			showDir(f);
		} else if (mGetFile) {
			Intent intent = new Intent();
			Bundle extras = new Bundle();
			extras.putString("path", f.getPath());
			extras.putString("name", f.getName());
			intent.putExtras(extras);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// If no app handles the type from MyUtil.getMIMEType, startActivity throws
			// ActivityNotFoundException, which is caught below.
			intent.setDataAndType(Uri.fromFile(f), MyUtil.getMIMEType(f));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				toast("没有可用程序打开本文件");
			}
		}
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final File f = mFiles[position];
		String[] items = { getString(R.string.str_rename), getString(R.string.str_copy),
				getString(R.string.str_move), "删除" };
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(f.getName());
		dialog.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which follows the order of items: 0 rename, 1 copy, 2 move, 3 delete.
				switch (which) {
				case 0:
					renameDialog(f);
					break;
				case 1:
					targetDialog(f, false);
					break;
				case 2:
					targetDialog(f, true);
					break;
				case 3:
					deleteDialog(f);
					break;
				}
			}
		});
		dialog.setNegativeButton("取消", null);
		dialog.show();
		// Returning true consumes the long press, so onItemClick does not also fire for it.
		return true;
	}

	private void newDialog() {
		View view = LayoutInflater.from(this).inflate(R.layout.new_alert, null);
		final RadioGroup radio = (RadioGroup) view.findViewById(R.id.new_radio);
		final EditText edit = (EditText) view.findViewById(R.id.new_edit);
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.str_new);
		dialog.setView(view);
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String name = edit.getText().toString().trim();
				File f = new File(mCurrent, name);
				// isFree rejects an empty or taken name before anything is created.
				if (!isFree(name, f))
					return;
				boolean made;
				// The radio group chooses a folder or an empty file; createNewFile returns false
				// if the file exists, and an IOException counts as failure.
				if (radio.getCheckedRadioButtonId() == R.id.newdir_radio) {
					made = f.mkdir();
				} else {
					try {
						made = f.createNewFile();
					} catch (IOException e) {
						made = false;
					}
				}
				if (made)
					showDir(mCurrent);
				else
					toast("新建失败");
			}
		});
		dialog.setNegativeButton("取消", null);
		dialog.show();
	}

	private void renameDialog(final File f) {
		View view = LayoutInflater.from(this).inflate(R.layout.rename_alert, null);
		((TextView) view.findViewById(R.id.rename_text)).setText("原名称：" + f.getName());
		final EditText edit = (EditText) view.findViewById(R.id.rename_edit);
		edit.setText(f.getName());
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.str_rename);
		dialog.setView(view);
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String name = edit.getText().toString().trim();
				// The new name is resolved against the file's own parent folder.
				File target = new File(f.getParentFile(), name);
				if (!isFree(name, target))
					return;
				// renameTo reports failure by returning false rather than throwing.
				if (f.renameTo(target))
					showDir(mCurrent);
				else
					toast("重命名失败");
			}
		});
		dialog.setNegativeButton("取消", null);
		dialog.show();
	}

	/**
	 * Asks for the folder to copy or move the file into; it starts as the current folder.
	 */
	private void targetDialog(final File f, final boolean move) {
		View view = LayoutInflater.from(this).inflate(move ? R.layout.move_alert : R.layout.copy_alert, null);
		((TextView) view.findViewById(move ? R.id.move_text : R.id.copy_text))
				.setText((move ? "将 " : "复制 ") + f.getName() + (move ? " 移动到：" : " 到："));
		final EditText edit = (EditText) view.findViewById(move ? R.id.move_edit : R.id.copy_edit);
		// Prefilled with the current folder; the user edits the destination folder's path, and the
		// file keeps its own name.
		edit.setText(mCurrent.getPath());
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(move ? R.string.str_move : R.string.str_copy);
		dialog.setView(view);
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				File target = new File(edit.getText().toString().trim(), f.getName());
				if (target.exists())
					toast("目标文件夹已有同名文件");
				else if (target.getPath().startsWith(f.getPath() + "/"))
					toast("不能放到它自己里面");
				else if (move ? f.renameTo(target) : copy(f, target))
					showDir(mCurrent);
				else
					toast(move ? "移动失败" : "复制失败");
			}
		});
		dialog.setNegativeButton("取消", null);
		dialog.show();
	}

	private void deleteDialog(final File f) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("删除");
		dialog.setMessage("确定删除 " + f.getName() + " ？");
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (!delete(f))
					toast("删除失败");
				// The grid is refreshed even after a failure, because a partly deleted folder may
				// have lost some of its children.
				showDir(mCurrent);
			}
		});
		dialog.setNegativeButton("取消", null);
		dialog.show();
	}

	/**
	 * Tells the user and returns false when the name is empty or taken.
	 */
	private boolean isFree(String name, File f) {
		// The empty check runs first, and each failing check shows its own toast.
		if (name.length() == 0)
			toast("名称不能为空");
		else if (f.exists())
			toast("已有同名文件");
		else
			return true;
		return false;
	}

	/**
	 * Copies a file, or a folder with all it holds.
	 */
	private boolean copy(File src, File dst) {
		if (src.isDirectory()) {
			// mkdir fails if dst already exists or its parent is missing, which stops the copy
			// before any child is written.
			if (!dst.mkdir())
				return false;
			// Stops at the first child that fails; children already copied are left in place.
			for (File child : src.listFiles())
				if (!copy(child, new File(dst, child.getName())))
					return false;
			return true;
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			byte[] buffer = new byte[8192];
			int length;
			// Reads 8 KB chunks until read returns -1, and writes only the length bytes actually
			// read, so a short final chunk is copied exactly.
			while ((length = in.read(buffer)) != -1)
				out.write(buffer, 0, length);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			// Both streams are closed in finally, after success or failure alike.
			Util.closeSilently(in);
			Util.closeSilently(out);
		}
	}

	private boolean delete(File f) {
		// Children are deleted first because File.delete fails on a non-empty folder. Their
		// results are ignored, so the folder's own delete decides the return value.
		if (f.isDirectory())
			for (File child : f.listFiles())
				delete(child);
		return f.delete();
	}

	private void toast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
}
