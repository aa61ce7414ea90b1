/*
 * Shows a grid of seven app entries and opens the page each one stands for. The grid position
 * picks the target: some entries open BrowserActivity with a url extra, some first check
 * UserData.getLogin and send signed-out users to LoginActivity, and the last one opens
 * ChatActivity. Every target is started for a result, and any RESULT_OK that comes back is passed
 * on as this activity's own result. Going back, by key or by the back image, finishes the activity
 * and plays the exit zoom on the root layout.
 */
package com.alleto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class AppActivity extends Activity {

	/**
	 * Each grid entry starts its page with its own request code, but onActivityResult looks only
	 * at the result code, so these values do not change what happens on return.
	 */
	private static final int REQUEST_MZGAME = 1;
	private static final int REQUEST_DOWNLOAD = 2;
	private static final int REQUEST_SPACE = 3;
	private static final int REQUEST_BBS = 4;
	private static final int REQUEST_PAY = 5;
	private static final int REQUEST_NEWS = 6;
	private static final int REQUEST_CHAT = 7;

	private GridView mGrid;
	private RelativeLayout mApp;
	/**
	 * getMenuAdapter reads labels and icons as parallel arrays by index. An entry added to one
	 * must be added to the other at the same position, and that position is also the case number
	 * in mainGVListener.
	 */
	private String[] appMenusText = {"拇指游", "下载", "空间", "论坛", "充值", "资讯", "灌水",
			};
	private int[] appMenus = { R.drawable.icon_mzyou,
			R.drawable.app_icon_download, R.drawable.icon_space,
			R.drawable.icon_bbs, R.drawable.icon_pay, R.drawable.icon_news,
			R.drawable.icon_chatroom
			};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.app);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

		TextView tv = (TextView) findViewById(R.id.title);
		tv.setText("我的应用");

		mApp = (RelativeLayout) findViewById(R.id.app);
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.zoomin);
		mApp.startAnimation(anim);

		mGrid = (GridView) findViewById(R.id.grid);
		// With seven entries and four columns, the grid shows two rows: four items, then three.
		mGrid.setNumColumns(4);
		ListAdapter adapter = getMenuAdapter(appMenusText, appMenus,
				R.layout.main_item_menu);
		mGrid.setAdapter(adapter);
		mGrid.setOnItemClickListener(mainGVListener);
		
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// finish only schedules the close, so the exit animation still starts on the root
				// layout after it.
				finish();
				Animation anim = AnimationUtils.loadAnimation(
						AppActivity.this, R.anim.zoom_exit);
				mApp.startAnimation(anim);
			}
		});
	}

	/**
	 * 新建一个菜单Item的SimpleAdapter
	 * 
	 * @param menuNameArray
	 *            菜单的文字
	 * @param imageResourceArray
	 *            菜单的图片ID
	 * @param layout
	 *            菜单Item的布局
	 * @return
	 */
	private ListAdapter getMenuAdapter(String[] menuNameArray,
			int[] imageResourceArray, int layout) {
		// Builds one map per label, keyed itemImage and itemText, which SimpleAdapter binds to
		// item_image and item_text in the item layout. The loop runs over the label count, so the
		// image array must be at least as long.
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		int size = menuNameArray.length;
		for (int i = 0; i < size; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", imageResourceArray[i]);
			map.put("itemText", menuNameArray[i]);
			data.add(map);
		}
		return new SimpleAdapter(this, data, layout,
				new String[] { "itemImage", "itemText" }, new int[] {
						R.id.item_image, R.id.item_text });
	}

	/**
	 * Each case builds a fresh Intent. Positions 0, 2, 4 and 6 depend on the login state, while 1,
	 * 3 and 5 always open the browser.
	 */
	AdapterView.OnItemClickListener mainGVListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The grid position follows appMenusText order; for example, 3 opens the
			// bbs page.
			String host = ApplicationInfo.getUrl();
			switch (position) {
			case 0: {
				// mzgame
				// Signed-out users go to LoginActivity with the same target url; signed-in users
				// open the url directly.
				if (!UserData.getLogin()) {
					Intent intent = new Intent(AppActivity.this,
							LoginActivity.class);
					intent.setAction("com.alleto.main.login");
					Bundle extras = new Bundle();
					// This game url is a fixed address, not built from ApplicationInfo.getUrl like
					// the portal pages below, and both branches pass the same value.
					extras.putString("url", "http://game.example/login.php");
					intent.putExtras(extras);
					startActivityForResult(intent, REQUEST_MZGAME);
				} else {
					Intent intent = new Intent(AppActivity.this,
							BrowserActivity.class);
					Bundle extras = new Bundle();
					extras.putString("url", "http://game.example/login.php");
					intent.putExtras(extras);
					startActivityForResult(intent, REQUEST_MZGAME);
				}
			}
				break;
			case 1: {
				// download
					Intent intent = new Intent(AppActivity.this,
							BrowserActivity.class);
					Bundle extras = new Bundle();
					extras.putString("url", host + "/down/index.xhtml");
					intent.putExtras(extras);
					startActivityForResult(intent, REQUEST_DOWNLOAD);
				
			}
				break;
			case 2: {
				// For the space page, the target is the portal base plus /customer/index.xhtml,
				// and both branches pass the same url.
				if (!UserData.getLogin()) {
					Intent intent = new Intent(AppActivity.this,
							LoginActivity.class);
					intent.setAction("com.alleto.main.login");
					Bundle extras = new Bundle();
					extras.putString("url", ApplicationInfo.getUrl()
							+ "/customer/index.xhtml");
					intent.putExtras(extras);
					startActivityForResult(intent, REQUEST_SPACE);
				} else {
					Intent intent = new Intent(AppActivity.this,
							BrowserActivity.class);
					Bundle extras = new Bundle();
					extras.putString("url", host + "/customer/index.xhtml");
					intent.putExtras(extras);
					startActivityForResult(intent, REQUEST_SPACE);
					
				}
				
			}
				break;
			case 3: {
				// bbs
				Intent intent = new Intent(AppActivity.this,
						BrowserActivity.class);
				Bundle extras = new Bundle();
				extras.putString("url", "http://bbs.example/mzp/bbs/index.php");
				intent.putExtras(extras);
				startActivityForResult(intent,REQUEST_BBS);
			}
				break;
			case 4: {
				// The pay page follows the same pattern, with /money/index.xhtml under the portal
				// base.
				if (!UserData.getLogin()) {
					Intent intent = new Intent(AppActivity.this,
							LoginActivity.class);
					intent.setAction("com.alleto.main.login");
					Bundle extras = new Bundle();
					extras.putString("url", ApplicationInfo.getUrl()
							+ "/money/index.xhtml");
					intent.putExtras(extras);
					startActivityForResult(intent, REQUEST_PAY);
				} else {
					Intent intent = new Intent(AppActivity.this,
							BrowserActivity.class);
					Bundle extras = new Bundle();
					extras.putString("url", host + "/money/index.xhtml");
					intent.putExtras(extras);
					startActivityForResult(intent, REQUEST_PAY);
					
				}
				
			}
				break;
			case 5: {
				Intent intent = new Intent(AppActivity.this,
						BrowserActivity.class);
				Bundle extras = new Bundle();
				extras.putString("url", host + "/news/index.xhtml");
				intent.putExtras(extras);
				startActivityForResult(intent, REQUEST_NEWS);

			}
				break;
			case 6: {
				// Signed-out chat taps carry a chat flag instead of a url, and signed-in taps
				// start ChatActivity with no extras.
				if (!UserData.getLogin()) {
					Intent intent = new Intent(AppActivity.this,
							LoginActivity.class);
					intent.setAction("com.alleto.main.login");
					Bundle extras = new Bundle();
					extras.putBoolean("chat", true);
					intent.putExtras(extras);
					startActivityForResult(intent, REQUEST_CHAT);
				} else {
					Intent intent = new Intent(AppActivity.this,
							ChatActivity.class);
					startActivityForResult(intent, REQUEST_CHAT);
				}
				
			}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The base handler runs first, then back finishes with the exit animation; false is returned
	 * for every key, back included.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			Animation anim = AnimationUtils.loadAnimation(this,
					R.anim.zoom_exit);
			mApp.startAnimation(anim);
			break;
		}
		return false;
	}
	/**
	 * Switches on resultCode, not requestCode, so a RESULT_OK from any launched page becomes this
	 * activity's result; other codes leave the result unchanged.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case RESULT_OK:
			setResult(RESULT_OK);
			break;
		}
	}
}
