/*
 * Shows a settings screen where spinners and a text field set font size, concurrent task count,
 * cached page count, cache retention days and download path, and where the size of the WebSettings
 * temp directory is shown and can be cleared. onCreate fills the widgets and restores spinner
 * indexes from one private preference file. The Save button pushes the chosen values into Settings
 * and WebSettings and records the indexes for the next visit. It then copies the values, as read
 * back from those classes, into the ShareSettingData preference file and closes the screen.
 */
package com.alleto;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.valdedex.webcore.page.WebSettings;

import java.io.File;
import java.text.DecimalFormat;

public class SettingsActivity extends Activity {

	// 字体
	private Spinner mFont;
	// 任务数量
	private Spinner mTaskCount;
	// 缓存页面数量
	private Spinner mCachePage;
	// 缓存天数
	private Spinner mCacheDay;
	// 下载路径
	private EditText mDownLoadPath;
	//缓存大小
	private TextView mCacheSize;

	// 保存更改数据
	private static final String SETTING_DATA_POSITION = "MAP_SETTING_DATA_POSITION";
	/**
	 * Keys within the SETTING_DATA_POSITION preference file; they hold spinner positions rather
	 * than setting values, so reordering or inserting adapter items changes which choice a stored
	 * number restores.
	 */
	private static final String FONT_SIZE_POSITION = "MAP_FONT_SIZE_POSITION";
	private static final String TASK_COUNT_POSITION = "MAP_TASK_COUNT_POSITION";
	private static final String TASK_PROMPT_POSITION = "MAP_TASK_PROMPT_POSITION";
	private static final String CACHE_PAGE_POSITION = "MAP_CACHE_PAGE_POSITION";
	private static final String CACHE_DAY_POSITION = "MAP_CACHE_DAY_POSITION";
	private static final String DOWNLOAD_PATH = "MAP_DOWNLOAD_PATH";
	private static final String DOWNLOAD_SECTION_SIZE = "MAP_DOWNLOAD_SECTION_SIZE";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A custom title has to be requested before setContentView, and setFeatureInt applies the
		// title layout only after the content view exists, so these steps must keep this order.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		// Landscape and portrait use separate layouts, and each must contain every view id looked
		// up below.
		if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.setting_land);
		} else if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
			setContentView(R.layout.setting_port);
		}

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText("系统设置");
		
		// 设置字体
		mFont = (Spinner) findViewById(R.id.fontSpinner);
		// Item order fixes the stored indexes: position 0 is small, 1 medium, 2 large.
		ArrayAdapter<String> fontAdapter = new ArrayAdapter<String>(this,
				R.layout.simple_spinner_item);
		fontAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		fontAdapter.add("小");
		fontAdapter.add("中");
		fontAdapter.add("大");
		mFont.setAdapter(fontAdapter);
		
		// 设置任务数量
		mTaskCount = (Spinner) findViewById(R.id.task);
		ArrayAdapter<String> taskCountAdapter = new ArrayAdapter<String>(this,
				R.layout.simple_spinner_item);
		taskCountAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		taskCountAdapter.add("1");
		taskCountAdapter.add("2");
		taskCountAdapter.add("3");
		mTaskCount.setAdapter(taskCountAdapter);
		
		// 任务完成提示
		ArrayAdapter<String> promptAdapter = new ArrayAdapter<String>(this,
				R.layout.simple_spinner_item);
		promptAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		promptAdapter.add("无");
		promptAdapter.add("声音");
		promptAdapter.add("振动");
		
		// 缓存页面数量
		mCachePage = (Spinner) findViewById(R.id.paginationSpinner);
		ArrayAdapter<String> cachePageAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		cachePageAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cachePageAdapter.add("6");
		cachePageAdapter.add("7");
		cachePageAdapter.add("8");
		cachePageAdapter.add("9");
		cachePageAdapter.add("10");
		mCachePage.setAdapter(cachePageAdapter);
		
		// 缓存天数
		mCacheDay = (Spinner) findViewById(R.id.cashedaysSpinner);
		ArrayAdapter<String> cacheDayAdapter = new ArrayAdapter<String>(this,
				R.layout.simple_spinner_item);
		cacheDayAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cacheDayAdapter.add("1");
		cacheDayAdapter.add("3");
		cacheDayAdapter.add("7");
		cacheDayAdapter.add("10");
		mCacheDay.setAdapter(cacheDayAdapter);

		// 下载路径
		mDownLoadPath = (EditText) findViewById(R.id.routeEditText);

		// 初始化保存的数据
		SharedPreferences share = getSharedPreferences(SETTING_DATA_POSITION,
				Activity.MODE_PRIVATE);
		// On first run the defaults apply: font index 1 selects "中", task index 2 selects "3", and
		// index 0 picks "6" cached pages and "1" cache day; the path falls back to what Settings
		// currently reports.
		int font = share.getInt(FONT_SIZE_POSITION, 1);
		int taskCount = share.getInt(TASK_COUNT_POSITION, 2);
		int cachePage = share.getInt(CACHE_PAGE_POSITION, 0);
		int cacheDay = share.getInt(CACHE_DAY_POSITION, 0);
		String downloadPath = share.getString(DOWNLOAD_PATH, Settings.getDownLoadPath());

		mFont.setSelection(font);
		mTaskCount.setSelection(taskCount);
		mCachePage.setSelection(cachePage);
		mCacheDay.setSelection(cacheDay);
		mDownLoadPath.setText(downloadPath);
		
		//缓存大小
		mCacheSize = (TextView)findViewById(R.id.cachesize);
		// getFileSize walks the tree twice here, once for the zero test and once for the figure.
		// If the path is not a directory, listFiles yields null and the loop throws, and the catch
		// leaves the label text as laid out.
		String path = WebSettings.tempPath();
		File file = new File(path);

		try {
			if (file.exists() && getFileSize(file)!= 0) {
				long size = getFileSize(file);
				String fileSize = formatFileSize(size);
				mCacheSize.setText(fileSize);
			} else {
				// Written literally because formatFileSize(0) would give ".00B", since the "#.00"
				// pattern prints no leading zero for values under one.
				mCacheSize.setText("0.00B");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
		//删除缓存
    	Button deleteCache = (Button)findViewById(R.id.deleteCache);
    	deleteCache.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// A null path skips deletion and leaves the label unchanged.
				String path = WebSettings.tempPath();
				if(path != null)
				{
					File file = new File(path);
					if(file.exists())
					{
						// delDir removes the plain files throughout the tree but keeps the
						// directories, so the folder still exists afterwards; the label is reset
						// whatever delDir returns.
						delDir(file);
						mCacheSize.setText("0.00B");
					}
				}
			}
    	});
		
		// 退出
		Button exit = (Button) findViewById(R.id.exit);
		exit.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				finish();
			}
		});
		// 保存
		Button save = (Button) findViewById(R.id.save);
		save.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				mFont.onSaveInstanceState();
				String font = mFont.getSelectedItem().toString();
				// The font label is matched by its text and mapped to a size for WebSettings, so
				// "中" becomes 18; a label outside the three leaves the current size untouched.
				if (font.equals("小")) {
					WebSettings.setDefaultFontSize(15);
				} else if (font.equals("中")) {
					WebSettings.setDefaultFontSize(18);
				} else if (font.equals("大")) {
					WebSettings.setDefaultFontSize(20);
				}

				// Task count, cached pages and retention days are matched the same way, and each
				// label's text is exactly the number passed on.
				String taskCount = mTaskCount.getSelectedItem().toString();
				if (taskCount.equals("1")) {
					Settings.setMaxTaskCount(1);
				} else if (taskCount.equals("2")) {
					Settings.setMaxTaskCount(2);
				} else if (taskCount.equals("3")) {
					Settings.setMaxTaskCount(3);
				}
				
				String cachePage = mCachePage.getSelectedItem().toString();
				if (cachePage.equals("6")) {
					WebSettings.setmaxCachePageCount(6);
				} else if (cachePage.equals("7")) {
					WebSettings.setmaxCachePageCount(7);
				} else if (cachePage.equals("8")) {
					WebSettings.setmaxCachePageCount(8);
				} else if (cachePage.equals("9")) {
					WebSettings.setmaxCachePageCount(9);
				} else if (cachePage.equals("10")) {
					WebSettings.setmaxCachePageCount(10);
				}

				String cacheDay = mCacheDay.getSelectedItem().toString();
				if (cacheDay.equals("1")) {
					WebSettings.settempFileSaveDays(1);
				} else if (cacheDay.equals("3")) {
					WebSettings.settempFileSaveDays(3);
				} else if (cacheDay.equals("7")) {
					WebSettings.settempFileSaveDays(7);
				} else if (cacheDay.equals("10")) {
					WebSettings.settempFileSaveDays(10);
				}

				String downloadPath = mDownLoadPath.getText().toString();
				Settings.setDownLoadPath(downloadPath);

				// Each put sits in its own edit() and commit(), so every key is written
				// synchronously as a separate write before finish() runs.
				SharedPreferences share = getSharedPreferences(
						SETTING_DATA_POSITION, Activity.MODE_PRIVATE);
				share.edit().putInt(FONT_SIZE_POSITION,
						mFont.getSelectedItemPosition()).commit();
				share.edit().putInt(TASK_COUNT_POSITION,
						mTaskCount.getSelectedItemPosition()).commit();
				share.edit().putInt(CACHE_PAGE_POSITION,
						mCachePage.getSelectedItemPosition()).commit();
				share.edit().putInt(CACHE_DAY_POSITION,
						mCacheDay.getSelectedItemPosition()).commit();
				share.edit().putString(DOWNLOAD_PATH, downloadPath).commit();

				// This second file stores the applied values, read back through the getters after
				// the setters above. It reflects what Settings and WebSettings hold, and the task
				// prompt and section size are copied as they are because this screen sets neither.
				SharedPreferences shareData = getSharedPreferences(
						ShareSettingData.SETTING_DATA, Activity.MODE_PRIVATE);
				shareData.edit().putInt(ShareSettingData.FONT_SIZE,
						WebSettings.defaultFontSize()).commit();
				shareData.edit().putInt(ShareSettingData.TASK_COUNT,
						Settings.getMaxTaskCount()).commit();
				shareData.edit().putString(ShareSettingData.TASK_PROMPT,
						Settings.getTaskCompletePrompt()).commit();
				shareData.edit().putInt(ShareSettingData.CACHE_PAGE,
						WebSettings.maxCachePageCount()).commit();
				shareData.edit().putInt(ShareSettingData.CACHE_DAY,
						WebSettings.tempFileSaveDays()).commit();
				shareData.edit().putString(ShareSettingData.DOWNLOAD_PATH,
						Settings.getDownLoadPath()).commit();
				shareData.edit().putInt(ShareSettingData.DOWNLOAD_SECTION_SIZE,
						Settings.getDownLoadSectionSize()).commit();

				finish();
			}

		});

	}
	
    //递归删除文件夹
    public boolean delDir(File f) {
		// Returns true when f existed and the walk completed, and false when f is missing, a
		// nested call failed or an exception occurred; a failed file delete does not change the
		// result.
		boolean ret = false;
		try {
			if (f.exists()) {
				// If f is a plain file, listFiles returns null and the loop throws, which ends as
				// false.
				File[] files = f.listFiles();
				for (File file : files) {
					if (file.isDirectory()) {
						// Stops at the first subdirectory that reports false, leaving later
						// siblings untouched.
						if (!delDir(file))
							return false;
					} else {
						file.delete();
					}
				}
				ret = true;
			}
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}
    
    //获得文件及目录大小
	public long getFileSize(File f) throws Exception {
		// Sums file lengths recursively, and directory entries add nothing themselves. A null
		// listing, when f is not a directory, makes the loop throw to the caller.
		long size = 0;
		File[] flist = f.listFiles();
		for (File file: flist) {
			if (file.isDirectory()) {
				size = size + getFileSize(file);
			} else {
				size = size + file.length();
			}
		}
		return size;
	}
	//转换文件大小单位
	public String formatFileSize(long fileS) {// 转换文件大小
		// Units step by powers of 1024: 1536 bytes is at least 1024 and under 1048576, so it
		// becomes 1536/1024 = 1.5 and prints as "1.50K", while 512 bytes gives "512.00B".
		DecimalFormat df = new DecimalFormat("#.00");
		String fileSizeString = "";
		if (fileS < 1024) {
			fileSizeString = df.format((double) fileS) + "B";
		} else if (fileS < 1048576) {
			fileSizeString = df.format((double) fileS / 1024) + "K";
		} else if (fileS < 1073741824) {
			fileSizeString = df.format((double) fileS / 1048576) + "M";
		} else {
			fileSizeString = df.format((double) fileS / 1073741824) + "G";
		}
		return fileSizeString;
	}
}
