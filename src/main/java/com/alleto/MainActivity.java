/*
 * Drives the app's start screen, which hosts an embedded browser page alongside login, register,
 * avatar and popup-menu controls. `init` wires the views and click handlers, restores saved login
 * and settings, then starts background threads for the update check and the avatar refresh. Worker
 * threads never touch views: they post codes to `mHandler`, which updates the UI on the main
 * thread. Avatar refresh is a two-step HTTP exchange driven by `mState` through `onHttpResponse`.
 * The browser view calls back through the `WebViewClient` methods to open pages, log in, pick
 * files, download and show the menu.
 */
package com.alleto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.alleto.net.HttpRequest;
import com.alleto.net.HttpRequestListener;
import com.alleto.transfer.DownLoadTaskManager;
import com.alleto.utils.mviewFlipper;
import com.valdedex.webcore.page.WebSettings;
import com.valdedex.webcore.page.WebViewClient;
import com.valdedex.webcore.platform.Encrypt;
import com.valdedex.webcore.platform.IntRect;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Serves as the browser view's callback target (`WebViewClient`) and as the completion listener
 * for the avatar `HttpRequest`s (`HttpRequestListener`). Several pieces of state are shared
 * between those callbacks and the UI: the popup flags, `mState` and `mGzipped`.
 */
public class MainActivity extends Activity implements WebViewClient ,HttpRequestListener{
	private GridView menuGrid;
	private MzBrowser mBrowser;
	private MzBrowserView mBrowserView;
	private Button    mLogin;
	private Button    mRegister;
	private ImageView mHeadImage;
	private TextView  mUserName;
	/**
	 * Built once in `createPopupMenu`. The menu icon, the browser's menu callback and the grid's
	 * key listener all toggle or dismiss this same instance.
	 */
	private PopupWindow mPopWindow=null;
	/**
	 * Records which of the two avatar requests is in flight, so `onHttpResponse` knows how to read
	 * the reply. It is set just before each request is submitted.
	 */
	private InterfaceState mState;
	/**
	 * The avatar currently shown. The old bitmap is recycled before a new one replaces it, so this
	 * must be the only holder of the scaled copy.
	 */
	private Bitmap mBitmap;
	private mviewFlipper mFlipper;
	private ArrayList<Advertisement> mAdvertisementlist;
	private String mUpdateAddress;
	private String mUpdateDesc;
	private String mUpdateVersion;
	private String mHeadUrl;
	private HeadImageDataBaseHelper mHeadImageHelper;
	/**
	 * Preferences key, read by `isRecorded` and written by `popularize`.
	 */
	private static final String IS_SUMBIT="sumbit";

	/**
	 * Icons and labels are parallel arrays. Their order must match the `case` numbers in
	 * `MenuItemOnClickListener`, where position 7 switches to the "more" set.
	 */
	private int[] popMenus=new int[]{
			R.drawable.menu_login,R.drawable.menu_logout,R.drawable.menu_reg,
			R.drawable.menu_upload,R.drawable.menu_manage,R.drawable.menu_photography,
			R.drawable.menu_settings,R.drawable.menu_more};
	private String[] popMenusText=new String[]{
			"用户登录","注销","用户注册","文件上传","文件管理","即拍即发","系统设置","更多"};
	/**
	 * Second page of the popup grid. Its order matches `MoreMenuItemOnClickListener`, where
	 * position 7 returns to the first page.
	 */
	private int[] popMenus_more=new int[]{
			R.drawable.menu_upload_manager,R.drawable.menu_download,R.drawable.menu_check,
			R.drawable.menu_friend,R.drawable.menu_feedback,R.drawable.menu_help,
			R.drawable.menu_about,R.drawable.menu_return};
	private String[] popMenusText_more=new String[]{
			"上传管理","下载管理","检查更新","推荐好友","意见反馈","帮助","关于","返回"};
	/**
	 * Request codes passed to `startActivityForResult`. `onActivityResult` singles out only
	 * `REQUEST_MOOD`, `REQUEST_FILE` and `REQUEST_PAGE_LOGIN`; any other code with `RESULT_OK` is
	 * treated as a login result.
	 */
	private final int request_game=1;
	private final int request_mzyou=2;
	private final int request_forum=3;
	private final int request_news=4;
	private final int request_download=5;
	private final int request_chat=6;
	private final int request_space=7;
	private final int request_money=8;
	private final int request_idea=9;//意见反馈
	private final int request_task=10;
	private final int request_register=11;//用户注册
	private final int request_login=12;//用户登录
	private final int request_duijiang=13;
	private final int request_advertisement=14;//广告
	//即拍即传
	private final int REQUEST_CAMERA =15;
	private final int REQUEST_APP=16;
	private static final int REQUEST_MOOD = 17;
	private final int REQUEST_BROWSER=19;
	private final int REQUEST_PAGE_LOGIN=20;
	private final int REQUEST_FILE=21;
	private String mLoginUrl;
	private static final int REQUEST_UPLOAD_TASK = 18;
	private boolean  mShowMore=false;
	/**
	 * `mHandler` message codes. They are a separate set from the dialog ids below, so `UPDATE` and
	 * `UPDATE_DIALOG` can both be 0.
	 */
	private final  int UPDATE=0;
	private final int NO_UPDATE=1;
	private final int ADVERTISEMENT=2;
	private final int UPDATEHEAD=3;
	private final int UPDATE_DIALOG=0;
	private final int LOGOFF_DIALOG=1;
	private final int EXIT_DIALOG=2;
	private final int NOUPDATE_DIALOG=3;
	private AlertDialog.Builder mUpdateDialog;
	private AlertDialog.Builder mLogOffDialog;
	private AlertDialog.Builder mExitDialog;
	private AlertDialog.Builder mNoUpdateDialog;
	/**
	 * True while the popup is on screen. It is reset only by the popup's dismiss listener, so
	 * every path that hides the menu must go through `dismiss()`.
	 */
	private boolean mPopShow=false;
	private final String TASK_COMPLETE_MUSIC="/complete.wav";
	/**
	 * True while the user-name label replaces the login and register buttons. Logout paths check
	 * it so they only restore the buttons when they are hidden.
	 */
	private boolean mUserShown=false;
	/**
	 * Set by `readContentEncoding` for the most recent connection. The reading threads use it to
	 * decide whether to wrap the stream in `GZIPInputStream`.
	 */
	private boolean mGzipped=false;
	/**
	 * Filled from the update JSON. When it is true, declining the update dialog ends the process.
	 */
	private boolean mIsForce=false; //是否强制升级
	/**
	 * True for the start-up check, false for the menu's manual check. Only a manual check reports
	 * "already latest".
	 */
	private boolean mIsAutoUpdate=true;//自动检查更新时不提示已是最新版本
	/**
	 * Two stages of the avatar refresh: first asking the server for the image URL, then
	 * downloading the image.
	 */
	enum InterfaceState
	{
		getUrl,
		upDate
	}
	private UserDatabaseHelper mUserDatabase=null;
	/**
	 * Created on the main thread as an activity field, so `handleMessage` runs on the UI thread.
	 * This is how the worker threads below hand results to views.
	 */
	private Handler  mHandler=new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
	         
			switch (msg.what) {
	            // Any open popup is closed before the dialog appears. `createDialog` must build
	            // the builder before it is shown.
	            case UPDATE:
	            	if(mPopWindow!=null)
	        		{
	        			mPopWindow.dismiss();
	        		}
	            	createDialog(UPDATE_DIALOG);
					 mUpdateDialog.show();
	                break;
	            case NO_UPDATE:
	            	if(mPopWindow!=null)
	        		{
	        			mPopWindow.dismiss();
	        		}
	            	createDialog(NOUPDATE_DIALOG);
	            	mNoUpdateDialog.show();
	            	break;
	            // Adds one marquee `TextView` per parsed advertisement to the flipper.
	            case ADVERTISEMENT:
	            	if(mAdvertisementlist.size()>0)
					{
						int number=mAdvertisementlist.size();
						for(int i=0;i<number;i++)
						{
							TextView  news=new TextView(MainActivity.this);
							String title=mAdvertisementlist.get(i).getTitle();
							// The view id is set to the list index. `HyperLink.onClick` reads it
							// back to find the matching advertisement's address.
							news.setId(i);
							news.setGravity(Gravity.CENTER_HORIZONTAL);
							news.setText(title);
							news.setSingleLine(true);
							// A marquee only scrolls on a focused, single-line view, hence the
							// focus requests below. A repeat limit of -1 keeps it scrolling.
							news.setEllipsize(TextUtils.TruncateAt.MARQUEE);
							news.setMarqueeRepeatLimit(-1);
							news.setHorizontallyScrolling(true); 
							news.setFocusable(true);
					 		news.setFocusableInTouchMode(true);
					 		news.requestFocus();
					 		news.requestFocusFromTouch();
					 		newsLink(news);
					 		mFlipper.addView(news);
						}
					}
	            	break;
	            // `msg.obj` holds the path of the avatar just written by `onHttpResponse`. If
	            // decoding fails, the current image is left unchanged.
	            case UPDATEHEAD:
	            	String fileName=(String)msg.obj;
	            	Bitmap bitmap=BitmapFactory.decodeFile(fileName);
	            	if(bitmap!=null)
	            	{
	            		if(mBitmap!=null)
	        			{
	        				mBitmap.recycle();
	        			}
	            		mBitmap=resizeBitmap(bitmap);
	            		mHeadImage.setImageBitmap(mBitmap);
	            	}
	            	break;
	          }
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		
	}

	private void  init(){
		// Must come before `setContentView`; the window feature cannot be requested once content
		// is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.mainpage);
		mLogin=(Button) findViewById(R.id.login);
		mRegister=(Button) findViewById(R.id.register);
		// Runs before anything reads `ApplicationInfo.getUrl()`, which the update check and avatar
		// refresh do later in this method.
		ApplicationInfo.init(this);
		mBrowser=(MzBrowser) findViewById(R.id.browser);
		
		//打开网页
		mBrowser.openUrl("http://blog.portal.example/mzp/mzindex.php");
		mBrowserView=mBrowser.mzview();
		mBrowserView.setWebViewClientListener(this);
		
		mHeadImage=(ImageView) findViewById(R.id.headimage);
		mUserName=(TextView) findViewById(R.id.username);
		mUserDatabase=new UserDatabaseHelper(this);
		mHeadImageHelper=new HeadImageDataBaseHelper(this);
		
		// 发表心情事件
		ImageView write =(ImageView) findViewById(R.id.mood);
		write.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
					// The mood, camera and upload actions require login. Without it they open
					// `LoginActivity` with an action string naming the feature, under
					// `request_login`.
					if(UserData.getLogin()){
					Intent i=new Intent(MainActivity.this,PublishmoodActivity.class);
				     	startActivityForResult(i,REQUEST_MOOD);}else{
				    	 Intent i=new Intent(MainActivity.this,LoginActivity.class);
				    	 i.setAction("com.alleto.mood.login");
				    	 startActivityForResult(i,request_login);
				     }
					}
		});
		//即拍即传
		ImageView camera =(ImageView) findViewById(R.id.camera);
		camera.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if(UserData.getLogin()){
						Intent i=new Intent(MainActivity.this,CameraActivity.class);
				        startActivity(i);
						}else{
							Intent i=new Intent(MainActivity.this,LoginActivity.class);
							i.setAction("com.alleto.camera.login");
							 startActivityForResult(i,request_login);
						}
					}
		
		});
		
		// 文件上传事件
		ImageView upLoad =(ImageView) findViewById(R.id.upload);
		upLoad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (UserData.getLogin()) {
					startActivity(new Intent(getApplication(),
							FileUploadActivity.class));
				} else {
					Intent f = new Intent(MainActivity.this,
							LoginActivity.class);
					f.setAction("com.alleto.upload.login");
					startActivityForResult(f, request_login);
				}
			}

		});

		
				// 更多动作
				ImageView menu = (ImageView) findViewById(R.id.menu);
				menu.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					// The icon toggles the popup: it shows at the bottom when hidden, and
					// otherwise dismisses, which clears `mPopShow` through the dismiss listener.
					if(mPopWindow !=null){
						 if(!mPopShow){
						    mPopWindow.showAtLocation((View) findViewById(R.id.main),Gravity.BOTTOM, 0, 0);
							mPopShow=true;
						 }
						 else
						 {
							 mPopWindow.dismiss();
							 }
							}
						}
				});

		        //应用中心
				ImageView app=(ImageView) findViewById(R.id.app);
				app.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent i=new Intent();
						i.setClass(MainActivity.this, AppActivity.class);
						startActivityForResult(i, REQUEST_APP);
					}
				});
				
		        //退出
				ImageView exit=(ImageView) findViewById(R.id.exit);
				exit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						       
						 createDialog(EXIT_DIALOG);
				                 mExitDialog.show();
						
					}
				});
					
		

					mLogin.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent lIntent = new Intent(getApplication(),
								LoginActivity.class);
						startActivityForResult(lIntent, request_login);

					}
				});
				
					mRegister.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						startActivityForResult(
								new Intent(getApplication(),
										RegisterActivity.class),
								request_login);

					}
				});

				// The popup must exist before the menu icon or `openorcloseMenu` can show it.
				createPopupMenu();
				// Loads the saved auto-login state into `UserData`, which the branch below then
				// reads.
				loadAutoLogin();
				loadSettingData();
				// With auto-login, the saved user's name and avatar are shown. Otherwise any
				// leftover user data is cleared and the login and register buttons are restored.
				if(UserData.getAutoLogin()==true)
				{
					showUserName();
					headUpdate();
				}
				else
				{
					UserData.clear();
					if(mUserShown==true)
					{
						mLogin.setVisibility(View.VISIBLE);
						mRegister.setVisibility(View.VISIBLE);
						mUserName.setVisibility(View.GONE);
					    mUserShown=false;
					}
				}
			
				// These steps run after the UI is set up. `autoCheckUpdate` starts a background
				// thread that reports back through `mHandler`.
				copyCompleteSound();
				initVibrator();
				autoCheckUpdate();	
				
	}
	private void createPopupMenu()
	{
		// Every rebuild starts on the first menu page.
		mShowMore=false;
		LayoutInflater inflater=(LayoutInflater) getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// The popup's content is this inflated grid, created without a parent.
		ViewGroup menuView= (ViewGroup) inflater.inflate(R.layout.gridview_pop, null, true);
		menuGrid=(GridView) menuView.findViewById(R.id.gridview);
		menuGrid.setAdapter(getMenuAdapter(popMenusText, popMenus, R.layout.main_pop_menu));
		menuGrid.setLongClickable(false);
		// Back, or the release of the Menu key, closes the popup while the grid has focus.
		// Returning false leaves the event unconsumed.
		menuGrid.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				switch (keyCode)
				{
					   case KeyEvent.KEYCODE_BACK:
						   mPopWindow.dismiss();
						   break;
					   case KeyEvent.KEYCODE_MENU:
						   if(event.getAction()==KeyEvent.ACTION_UP)
							   mPopWindow.dismiss();
						   break;	   
				}
				return false;
			}
			
		});
		setMenuListener();
		
	    // Full width, content height. The final `true` makes the popup focusable so the grid
	    // receives key events.
	    mPopWindow=new PopupWindow(menuView,LayoutParams.FILL_PARENT,
                   LayoutParams.WRAP_CONTENT,true);
		
		// A background drawable is set so the popup can be dismissed by touches outside it.
		mPopWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopWindow.setAnimationStyle(R.style.PopupAnimation);
		// The only place `mPopShow` is cleared, whatever caused the dismissal.
		mPopWindow.setOnDismissListener(new OnDismissListener() {
			public void onDismiss() {
				mPopShow=false;
				          }
		}
		);
	}
	/**
	 * Each grid cell gets an icon under key `itemImage` and a label under `itemText`, bound to
	 * `item_image` and `item_text` in the given layout. The loop runs over the names array, so the
	 * image array must be at least as long.
	 */
	private ListAdapter getMenuAdapter(String[] menuNameArray,
			int[] menuImageArray,int layout) 

	{
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for (int i = 0,length=menuNameArray.length; i < length ; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", menuImageArray[i]);
			map.put("itemText", menuNameArray[i]);
			data.add(map);
		}
		return new SimpleAdapter(this, data,
				layout, new String[] { "itemImage","itemText"},
				new int[] {R.id.item_image,  R.id.item_text});

	}

	/**
	 * Attaches the listener that matches the page currently in the grid. Callers swap the adapter,
	 * set `mShowMore`, and then call this.
	 */
	private void  setMenuListener(){
		if(!mShowMore)
		{
			menuGrid.setOnItemClickListener(new MenuItemOnClickListener());
		}
		else
			if(mShowMore)
			{
				menuGrid.setOnItemClickListener(new MoreMenuItemOnClickListener());
			}
	}
	
	/*主界面popupwindow菜单栏事件监听*/
	class MenuItemOnClickListener implements AdapterView.OnItemClickListener{
		
		@Override
		public  void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
				// Positions follow `popMenusText`: 0 login, 1 logout, 2 register, 3 upload, 4 file
				// manager, 5 camera, 6 settings, 7 more.
				switch(position)
				{
				//用户登录	
				case 0:
					
					mPopWindow.dismiss();
					startActivityForResult(new Intent(getApplication(),
							LoginActivity.class), request_login);
						break;  	
				//用户注销
				case 1:
					mPopWindow.dismiss();
					createDialog(LOGOFF_DIALOG);
					mLogOffDialog.show();
							
					break;
				//用户注册
				case 2:
					mPopWindow.dismiss();
					startActivityForResult(new Intent(getApplication(),
									RegisterActivity.class), request_register);
					break;
					//文件上传
				case 3:
					mPopWindow.dismiss();
					
					if(UserData.getLogin()){
					startActivity(new Intent(getApplication(),
								FileUploadActivity.class));}else
				    {
							Intent f=new Intent(MainActivity.this,
									LoginActivity.class);
			            f.setAction("com.alleto.upload.login");
						startActivityForResult(f, request_login);}
					break;
					//文件管理
				case 4:
					mPopWindow.dismiss();
					startActivity(new Intent(getApplication(),
							FileManagerActivity.class));
					break;
					//即拍即传
				case 5:
					mPopWindow.dismiss();
					Intent i=new Intent(getApplication(),CameraActivity.class);
				    startActivity(i);
					break;
					//系统设置
				case 6:
					mPopWindow.dismiss();
					startActivity(new Intent(MainActivity.this,
							SettingsActivity.class));
					break;
				// The popup stays open. Only the grid's contents and click listener change.
				case 7:
					/*   进入更多栏   */
					menuGrid.setAdapter(getMenuAdapter(popMenusText_more, popMenus_more,R.layout.main_pop_menu));
					mShowMore=true;
					setMenuListener();
					break;
				}
		}
	}
	
	/*主界面popupwindow更多菜单栏事件监听*/

	class MoreMenuItemOnClickListener implements AdapterView.OnItemClickListener{
		
		@Override
		public  void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Positions follow `popMenusText_more`: 0 upload manager, 1 download manager, 2 check
			// update, 3 recommend, 4 feedback, 5 help, 6 about, 7 back.
			switch(position)
			{
				 case 0:
					 mPopWindow.dismiss();
					 Intent i1=new Intent(MainActivity.this,UploadManagerActivity.class);
				     startActivity(i1);
					 break;
				 case 1:
					 mPopWindow.dismiss();
					 Intent intent=new Intent(MainActivity.this,DownLoadManagerActivity.class);
					 startActivity(intent);
					 break;
				 case 2:
		        	 mPopWindow.dismiss();
		        	 // A manual check must report "already latest", so the flag is cleared before
		        	 // `checkUpdate`.
		        	 mIsAutoUpdate=false;
					 checkUpdate();//点击即要提示
					 break;
				 case 3:
					 mPopWindow.dismiss();
					 //推荐好友
					Intent it = new Intent(Intent.ACTION_VIEW);  
		            String smsBody="发现个好玩又实用的好软件，推荐给你试试。下载地址：wap.portal.example";  
		            it.putExtra("sms_body", smsBody);  
		            it.setType("vnd.android-dir/mms-sms");  
		            startActivity(it);
						
					
					 break;
					//意见反馈
					case 4:
						mPopWindow.dismiss();
						Intent m=new Intent(MainActivity.this,BrowserActivity.class);
						Bundle bm=new Bundle();
						String addressF="http://app.portal.example//feedback/index.xhtml";
						bm.putString("url",addressF);
						m.putExtras(bm);
						startActivityForResult(m,request_idea);
						break;
					 case 5:
						 mPopWindow.dismiss();
					     startActivity(new Intent(getApplication(),
							HelpActivity.class));
						 break;
					case 6:
						mPopWindow.dismiss();
						startActivity(new Intent(getApplication(),
							AboutActivity.class));
						break;
		            // Restores the first page and its listener without closing the popup.
		            case 7:
		            	  /*返回上级菜单栏*/
		            	menuGrid.setAdapter(getMenuAdapter(popMenusText, popMenus,R.layout.main_pop_menu));
		            	mShowMore=false;
		            	setMenuListener();
		            	break;
		
			}	
			

		}	
		
	}
	
	/**
	 * Makes the whole title one clickable span. `LinkMovementMethod` is needed for the span to
	 * receive clicks.
	 */
	public void newsLink(TextView news)
		 {
			String url=news.getText().toString();
			news.setMovementMethod(LinkMovementMethod.getInstance());
			HyperLink link=new HyperLink();
			SpannableStringBuilder spBuilder=new SpannableStringBuilder(url);
			spBuilder.setSpan(link, 0, url.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			news.setText(spBuilder);	
		 }
	/**
	 * Clicking a title opens the advertisement's address in `BrowserActivity`. The address is
	 * found through the view id set to the list index in `mHandler`.
	 */
	public class HyperLink extends ClickableSpan
	 {	
		@Override
		public void onClick(View widget)
		{
			int i=widget.getId();
			String address=mAdvertisementlist.get(i).getAddress();
			Bundle b=new Bundle();
			b.putString("url",address);
			Intent intent = new Intent(MainActivity.this, BrowserActivity.class);
			intent.putExtras(b);
			startActivityForResult(intent, request_advertisement);
		}
	 }
	/**
	 * Delegates to the user database, which fills `UserData` for the checks in `init`.
	 */
	public void  loadAutoLogin()
	{
		mUserDatabase.loadAutoLogin();
	}
	/**
	 * Start-up check: silent when the installed version is current.
	 */
	private void autoCheckUpdate(){
		/* 检查MZYou更新*/
		mIsAutoUpdate=true;
		checkUpdate();
		}	
	/**
	 * Downloads and parses the version JSON on a new thread. It posts `UPDATE` when the server
	 * version is higher, and `NO_UPDATE` only for a manual check. Any exception, including missing
	 * JSON keys or a non-numeric version, is printed and no message is sent.
	 */
	private void checkUpdate(){
		final String host = ApplicationInfo.getUrl();
	    final String versionname = ApplicationInfo.VERSION_CODE;
	    // `VERSION_CODE` is appended as the `ver` query parameter.
	    final String url = host+"/ws/version/check?ver="+versionname;
		Thread t = new Thread()
		{
			public void run() {
				Connect connect = new Connect(); 
				HttpURLConnection conn = connect.get(url);
				readContentEncoding(conn);
				InputStream is=null;
				GZIPInputStream i=null;
				try{
					is=conn.getInputStream();
					// `readContentEncoding` must run first, because it sets `mGzipped` for this
					// connection.
					if(mGzipped==false){
					readUpdateJson(is);}else
					{
					i=new GZIPInputStream(is);
					readUpdateJson(i);
					}
					Message message=new Message();
					if(mUpdateVersion !=null)
					{
					   int newVersion = Integer.valueOf(mUpdateVersion);
					   // Only the last three characters of the local version are compared. For
					   // example, a `VERSION_CODE` ending in "105" gives 105; a server "version"
					   // of "106" then posts `UPDATE`.
					   String release=versionname.substring(versionname.length()-3);
					   int oldVersion=Integer.valueOf(release);
					   // When the versions are equal, or the server's is lower, the user is told
					   // only if `mIsAutoUpdate` is false.
					   if(newVersion > oldVersion)
					   {
						   message.what=UPDATE;
					       mHandler.sendMessage(message);
					   }else if(mIsAutoUpdate==false)
						   {
						   	message.what=NO_UPDATE;
						    mHandler.sendMessage(message);
						   }
					}
				} 
				catch(Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					try
					{
						if(is != null)
						{
							is.close();
						}
						if(i!=null)
						{
							i.close();
						}
						if(conn != null)
						{
								conn.disconnect();
						}
					}
					catch(IOException e) 
					{
						e.printStackTrace();
					}
				}
			}
		};
			t.start();
	}
	
	/**
	 * Fetches the advertisement XML on a new thread. It posts `ADVERTISEMENT` once parsing
	 * returns, even if nothing was added, since parse errors are caught inside the reader.
	 */
	private void checkAdvertisement() {
		
		Thread t = new Thread() {
			public void run() {
				InputStream is = null;
				GZIPInputStream i = null;
				String url = "http://app.portal.example/servlet/adv.do";
				Connect connect = new Connect();
				HttpURLConnection conn = connect.get(url);
				readContentEncoding(conn);
				try {
					is = conn.getInputStream();
					if (mGzipped == false) {
						readAdvertisementXmlByPull(is);
					} else {
						i = new GZIPInputStream(is);
						readAdvertisementXmlByPull(i);
					}
					Message message = new Message();
					message.what = ADVERTISEMENT;
					mHandler.sendMessage(message);
				}
				catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (is != null)
							is.close();
						if (i != null)
							i.close();
						if (conn != null)
							conn.disconnect();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		};
		t.start();
	}
	
		/**
		 * Each `title` and `address` element overwrites a running value, and each closing `adv`
		 * tag appends one `Advertisement` with the latest pair. An `adv` lacking one of them
		 * reuses the previous entry's value.
		 */
		private void readAdvertisementXmlByPull(InputStream inputStream)
		{
		   String title=null;
		   String address=null;
		   XmlPullParser  xmlpull=Xml.newPullParser();
		   try
		   {
			 xmlpull.setInput(inputStream, "utf-8");
			 int eventCode=xmlpull.getEventType();
			 // On an XML or IO error the loop stops and entries added so far stay in the list.
			 while(eventCode!=XmlPullParser.END_DOCUMENT)
			 {
				switch (eventCode)
				{  //开始标签事件
					case XmlPullParser.START_TAG:
					  if("title".equalsIgnoreCase(xmlpull.getName()))
					  {	
						 title=xmlpull.nextText();
					  }
					else  if("address".equalsIgnoreCase(xmlpull.getName()))
					  {
						  address=xmlpull.nextText();
					  }
					break;
					case XmlPullParser.END_TAG:
						// Entries are created on the end tag, so both inner elements have already
						// been read.
						if("adv".equalsIgnoreCase(xmlpull.getName()))
						{
							Advertisement advertisement=new Advertisement(title,address);
							mAdvertisementlist.add(advertisement);
						}
						break;
				 }
			     
			     eventCode=xmlpull.next();
			  }
			
			} catch (XmlPullParserException e) {
			e.printStackTrace();
	    	} catch (IOException e) {
			e.printStackTrace();
			}
	}
	/**
	 * XML form of the version data: `verNum`, `address` and `desc` fill the same fields that
	 * `readUpdateJson` sets.
	 */
	private void  readXmlByPull(InputStream inputStream)
	{
	     XmlPullParser  xmlpull=Xml.newPullParser();
	     try
	     {
		    xmlpull.setInput(inputStream, "utf-8");
		    int eventCode=xmlpull.getEventType();
		    while(eventCode!=XmlPullParser.END_DOCUMENT)
		   {
			
			switch (eventCode)
			{  //开始标签事件
				case XmlPullParser.START_TAG:
				  if("verNum".equalsIgnoreCase(xmlpull.getName()))
				  {	
					mUpdateVersion=xmlpull.nextText();
				  }
				else  if("address".equalsIgnoreCase(xmlpull.getName()))
				  { 
					mUpdateAddress=xmlpull.nextText();
			      }else if("desc".equalsIgnoreCase(xmlpull.getName()))
			      {
			    	 mUpdateDesc=xmlpull.nextText();
			      }
				break;
			}
			
		     eventCode=xmlpull.next();
		  }
		 
		} catch (XmlPullParserException e) {
		e.printStackTrace();
	     } catch (IOException e) {
		e.printStackTrace();
		}
	}
	/**
	 * Reads the whole body line by line, with line breaks dropped, then takes four required keys.
	 * A missing key throws out to `checkUpdate`'s catch.
	 */
	private void readUpdateJson(InputStream is) throws Exception{
	    StringBuilder builder = new StringBuilder();
	    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
	    String s = bufferedReader.readLine();
	    while(s != null){
	    	builder.append(s);
	        s = bufferedReader.readLine();
	    }

	    // `getString` and `getBoolean` throw when a key is absent, so all four of `address`,
	    // `description`, `version` and `forced` must be present.
	    JSONObject jsonObject = new JSONObject(builder.toString());
	    mUpdateAddress = jsonObject.getString("address");
	    mUpdateDesc = jsonObject.getString("description");
	    mUpdateVersion = jsonObject.getString("version");
	    mIsForce = jsonObject.getBoolean("forced");
	}
	
	/**
	 * Only a `gzip` value sets the flag. Any other value clears it, and a missing header leaves
	 * the value from the previous connection.
	 */
	public void readContentEncoding(HttpURLConnection conn)
	{
		/**
		 * Content-Encoding有四个值，分别为
		 * gzip
compress
deflate
identity（没有编码）
		 */
		 
		String contentEncoding=conn.getHeaderField("Content-Encoding");
		if(contentEncoding!=null)
		{
		   if(contentEncoding.equalsIgnoreCase("gzip"))
		   {
			   mGzipped=true;
		   }else
		   {
			   mGzipped=false;
		   }
		}
	}
	
	
	/**
	 * Loads the saved user settings, falling back to the current `WebSettings` or `Settings`
	 * defaults, and pushes them all back into those classes. It runs once from `init`.
	 */
	public void  loadSettingData()
	{
			SharedPreferences shareData = this
					.getSharedPreferences(ShareSettingData.SETTING_DATA, Context.MODE_PRIVATE);
			       //得到字体设置的大小
			      int fontSize=shareData.getInt(ShareSettingData.FONT_SIZE,
			      WebSettings.defaultFontSize());
				  int taskCount=shareData.getInt(ShareSettingData.TASK_COUNT,
						  Settings.getMaxTaskCount());
				  String taskPrompt=shareData.getString(ShareSettingData.TASK_PROMPT,
						  Settings.getTaskCompletePrompt());
				  int cacheDay=shareData.getInt(ShareSettingData.CACHE_DAY,
						  WebSettings.tempFileSaveDays());
				  int cachePage=shareData.getInt(ShareSettingData.CACHE_PAGE,
						  WebSettings.maxCachePageCount());
				  String downloadPath=shareData.getString(ShareSettingData.DOWNLOAD_PATH,
						  Settings.getDownLoadPath());
				  String cachePath=shareData.getString(ShareSettingData.CACHE_PATH,"");
				  String tempPath=shareData.getString(ShareSettingData.TEMP_PATH,"");	  
				  File data=getFilesDir();
				  String filePath=data.getParent();
					// An empty stored path means none was saved yet. The path is built under the
					// parent of the app's files directory, for example `<app
					// dir>/Alleto/MzCacheFiles/`, and persisted so later starts reuse it.
					if(cachePath.length()==0)
					{
					    cachePath=filePath+"/Alleto/MzCacheFiles/";
						WebSettings.setCachePath(cachePath);
						shareData.edit()
						.putString(ShareSettingData.CACHE_PATH, WebSettings.cachePath())
						.commit();
				
					}
					if(tempPath.length()==0)
					{
						tempPath= filePath+"/Alleto/MzTempFiles/";
						WebSettings.setTempPath(tempPath);
						shareData.edit()
						.putString(ShareSettingData.TEMP_PATH, WebSettings.tempPath())
						.commit();
						}
				  // Applies every value, saved or default, so the web and download layers start
				  // with the same settings shown on the settings screen.
				  WebSettings.setDefaultFontSize(fontSize);
				  WebSettings.setmaxCachePageCount(cachePage);
				  WebSettings.settempFileSaveDays(cacheDay);
				  WebSettings.setCachePath(cachePath);
				  WebSettings.setTempPath(tempPath);
				  Settings.setMaxTaskCount(taskCount);
				  Settings.setTaskCompletePrompt(taskPrompt);
				  Settings.setDownLoadPath(downloadPath);	
				
	}
	
	

	
	/**
	 * Dispatches on `resultCode` first. Cancelled results only restore the logged-out look when
	 * login did not succeed.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		switch(resultCode)
		{
			case Activity.RESULT_OK:
				if(requestCode == REQUEST_MOOD){
					Toast.makeText(this, "发表心情成功", Toast.LENGTH_SHORT).show();}
				else if(requestCode == REQUEST_FILE){
					mBrowser.setUpLoadFilePath(data.getStringExtra("path"));}
				else
				{ 
					// Every other successful result is treated as a possible login change: the
					// name and avatar are shown when logged in, and the buttons and default avatar
					// are restored otherwise.
					if(UserData.getLogin())
					{
					showUserName();
				    headUpdate();
					// A login started by the page through `Login` resumes by opening the page URL
					// saved in `mLoginUrl`.
					if(requestCode == REQUEST_PAGE_LOGIN)
						mBrowser.openUrl(mLoginUrl);}
					else
					{
					mLogin.setVisibility(View.VISIBLE);
				    mRegister.setVisibility(View.VISIBLE);
				    mUserName.setVisibility(View.GONE);
					mUserShown=false;
					mHeadImage.setImageResource(R.drawable.default_avatar);
					}
				}
				break;
			case Activity.RESULT_CANCELED:
				if(UserData.getLogin()==false)
				{
					if(mUserShown==true)
					{
					mLogin.setVisibility(View.VISIBLE);
					mRegister.setVisibility(View.VISIBLE);
					mUserName.setVisibility(View.GONE);
				    mUserShown=false;
					mHeadImage.setImageResource(R.drawable.default_avatar);}
				}
				break;
		}//switch
	}
	
	
	
	
	/**
	 * Builds a new `AlertDialog.Builder` into the field for the given id each time. Callers call
	 * `show()` on that field right after, so the dialog is built fresh from the current update
	 * text or login state.
	 */
	protected void createDialog(int id)
	{
		switch(id)
		{
		case UPDATE_DIALOG:
			 mUpdateDialog=new AlertDialog.Builder(this);
			 mUpdateDialog.setTitle("更新提示");
			 mUpdateDialog.setMessage(mUpdateDesc);
			 mUpdateDialog.setPositiveButton("确定",new DialogInterface.OnClickListener(){
				 @Override
				public void onClick(DialogInterface dialog, int whichButton) {
					 Toast.makeText(MainActivity.this, "成功添加任务到下载列表，点击菜单任务管理查看",Toast.LENGTH_SHORT).show();
					 // The file name is the text after the last '/'. For example, "…/dl/app.apk"
					 // gives "app.apk"; with no '/' at all, `lastIndexOf` returns -1 and the whole
					 // address is used.
					 int pos=mUpdateAddress.lastIndexOf('/');
					 String title=mUpdateAddress.substring(pos+1);
					 DownLoadTaskManager.download(mUpdateAddress,Settings.getDownLoadPath(),title);
					}
				 });
			 mUpdateDialog.setNegativeButton("取消", new DialogInterface.OnClickListener(){
				 @Override
				public void onClick(DialogInterface dialog, int id)
				{	
					 dialog.cancel();
					 // For a forced update, declining ends the process.
					 if(mIsForce== true)
					 {
					     System.exit(0);
					 }
					
			}});
			break;
		case LOGOFF_DIALOG:
			 mLogOffDialog=new AlertDialog.Builder(this);
			 mLogOffDialog.setTitle("提示");
			 mLogOffDialog.setMessage("确 定 要 注 销 登 录 吗?");
			 mLogOffDialog.setPositiveButton("确定",new DialogInterface.OnClickListener(){
				 @Override
				public void onClick(DialogInterface dialog, int whichButton) {
					 // Clears the auto-login and logged-in flags in the database before wiping
					 // `UserData`, since the user id is read from `UserData`.
					 if(UserData.getLogin())
					 {
						 String uid=UserData.getUserID();
						 boolean autoLogin=UserData.getAutoLogin();
						 if(autoLogin)
						 {
							 mUserDatabase.updateAutoLogin(uid, false);
						 }
						 mUserDatabase.updateLogined(uid, false);
					UserData.clear();
					if(mUserShown==true)
					{
						    mLogin.setVisibility(View.VISIBLE);
							mRegister.setVisibility(View.VISIBLE);
							mUserName.setVisibility(View.GONE);
						    mUserShown=false;
							mHeadImage.setImageResource(R.drawable.default_avatar);
					}}
					}
				 });
			 mLogOffDialog.setNegativeButton("取消", new DialogInterface.OnClickListener(){
				 @Override
				public void onClick(DialogInterface dialog, int id)
				{	
					 dialog.cancel();
			}});
			break;
		case EXIT_DIALOG:
			 mExitDialog=new AlertDialog.Builder(this);
			 mExitDialog.setTitle("提示");
			 mExitDialog.setMessage("确 定 要 退 出 么 ?");
			 mExitDialog.setPositiveButton("确定",new DialogInterface.OnClickListener(){
				 public void onClick(DialogInterface dialog, int which) {
			       // Finishes this activity and then calls the application object's `exit()`.
			       finish();
			       ((AlleTo)getApplicationContext()).exit();
				  }
			 });
			 mExitDialog.setNegativeButton("取消",new DialogInterface.OnClickListener(){
				 public void onClick(DialogInterface dialog, int which) {
					    dialog.cancel();			    
				 }
			 });
			 break;
	    case NOUPDATE_DIALOG:
	    	mNoUpdateDialog=new AlertDialog.Builder(this);
			 mNoUpdateDialog.setTitle("温馨提示");
			 mNoUpdateDialog.setMessage("你当前的版本已经是最新的!");
			 mNoUpdateDialog.setPositiveButton("确定",new DialogInterface.OnClickListener(){
				 @Override
				public void onClick(DialogInterface dialog, int whichButton) {
					    dialog.cancel();
				}
			 });
			 break;
		}
	}
	//读取媒体文件 写到指定文件夹下
	public void copyCompleteSound()  {
		//从媒体文件中得到数据
		 InputStream is=this.getResources().openRawResource(R.raw.complete);
		 //写出的文件路径
		 File data=getFilesDir();
		 // The sound goes next to the files directory, at `<app dir>/complete.wav`.
		 String filePath=data.getParent();
		 filePath=filePath+TASK_COMPLETE_MUSIC;
	     File file=new File(filePath);
	     // Copies the raw resource only when the file is absent, in 10 KB chunks, so later starts
	     // skip the copy.
	     if(!file.exists())
	     {
	      FileOutputStream fileout=null;
		  try {
			file.createNewFile();
			fileout = new FileOutputStream(file);
			byte[] b = new byte[1024*10];
			int ch;
	    	while((ch = is.read(b)) != -1)
				    {
						fileout.write(b, 0 , ch);
				    }
		  } catch (FileNotFoundException e) {
			e.printStackTrace();
	      } catch (IOException e) {
			e.printStackTrace();
		  }
		  finally
		  {
			try
			{
				if(is !=null)
					is.close();
			  			if(fileout !=null)
			  				fileout.close();
		    } catch (IOException e) 
		    {
		  		e.printStackTrace();
	        }   
	      }}
		
    }//copyCompleteSound
	/**
	 * Stores the system vibrator in `VibratorManager` only when none is held yet, so it is fetched
	 * once per process.
	 */
	public void initVibrator()
	{
     Vibrator vibrator=VibratorManager.getVibrator();
     if(vibrator==null)
     {
    	vibrator=(Vibrator)getSystemService(VIBRATOR_SERVICE);
    	VibratorManager.setVibrator(vibrator);
     }
	}
	/**
	 * Returns the device id reported by `TelephonyManager`.
	 */
	private String getImei()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(this.TELEPHONY_SERVICE);
		String imei = telephonyManager.getDeviceId();
		return imei;
		}
	/**
	 * Reads the `IS_SUMBIT` flag, defaulting to true, and returns its negation. It returns false
	 * until `popularize` stores false.
	 */
	private boolean isRecorded()
	{
		 SharedPreferences share=this.getSharedPreferences("MAP_SHARE_USER_TAG",
			Context.MODE_PRIVATE);
		 boolean isRecorded=share.getBoolean(IS_SUMBIT, true);
		 return !isRecorded;
	}
	/**
	 * Sends a TEA-encrypted, hex-encoded query carrying the device id, package number and version
	 * to a record service on a new thread. The plain-text reply decides the stored `IS_SUMBIT`
	 * flag.
	 */
	public void popularize()
	{
		String versionCode="0000007310";
		String imei=getImei();
		String info="imei="+imei+"&pkgNumber=00011"+"&version="+versionCode;
		// `encryptByTea` turns the query into bytes, and `bytesToHexString` makes them safe to put
		// in the URL's `key` parameter.
		byte[] b= Encrypt.encryptByTea(info);
		String key=Encrypt.bytesToHexString(b);
		final String url="http://analytics.portal.example/services/phone/cooperationRecord?key="+key;
		
		Thread t=new Thread()
		{
			public void run() {
				
				Connect connect = new Connect(); 
				HttpURLConnection conn = connect.get(url);
				readContentEncoding(conn);
				InputStream is=null;
				GZIPInputStream i=null;
				ByteArrayOutputStream out=new ByteArrayOutputStream();
				try{
					is=conn.getInputStream();
					byte[] b=new byte[1024*1];
					if(mGzipped==false){
						int ch;
					    while((ch = is.read(b)) != -1)
			    			out.write(b, 0, ch);
					}else
					{
					     i=new GZIPInputStream(is);
					     int ch;
					    while((ch = i.read(b)) != -1)
			    			out.write(b, 0, ch);					
					}
					byte[] bytes=out.toByteArray();
					String message=new String(bytes);
					SharedPreferences share=MainActivity.this.getSharedPreferences("MAP_SHARE_USER_TAG",
							Context.MODE_PRIVATE);
					// The whole body is compared as a string. The replies "1", "-1", "-2", "-4"
					// and "-5" store false, "-3" stores true, and any other reply leaves the flag
					// unchanged.
					if(message.equals("1")||message.equals("-1")||message.equals("-2")||message.equals("-4")||message.equals("-5"))
					{
					  share.edit().putBoolean(IS_SUMBIT, false).commit();
					}else if(message.equals("-3")
							)
					{
						share.edit().putBoolean(IS_SUMBIT, true).commit();
					}
				} 
				catch(IOException e)
				{
					e.printStackTrace();
				}
				finally
				{
					try
					{
						if(is != null)
						{
							is.close();
						}
						if(i!=null)
						{
							i.close();
						}
						if(out!=null)
						{
					     out.close();
				        }
						if(conn != null)
						{
								conn.disconnect();
						}
					}
					catch(IOException e) 
					{
						e.printStackTrace();
					}
				}
			}
		};
			t.start();
	}
	/**
	 * Hides the login and register buttons and shows the name label. When the stored name is null
	 * or empty, the label keeps its previous text.
	 */
	private void showUserName()
	{
		 mLogin.setVisibility(View.GONE);
		 mRegister.setVisibility(View.GONE);
		 mUserName.setVisibility(View.VISIBLE);
		 mUserShown=true;
		 String username=UserData.getUserName();
	     if(username!=null && username.length()!=0) 
		 {
			mUserName.setText(username);
		 }
		
	}
	/**
	 * Shows any cached avatar at once, then asks the server for a newer one on a new thread. The
	 * stored update time is sent so the server can compare it; the reply goes to `onHttpResponse`
	 * in the `getUrl` stage.
	 */
	private void headUpdate()
	{
		     String uid=UserData.getUserID();
			 String path=getFilePath(uid);
		     String fileName=path+uid;
	         File file=new File(fileName);
		    // The cached file is `getFilePath(uid) + uid`. For uid "42" that is
		    // `sdcard/Alleto/headImage/42/42`.
		    if(file.exists())
			{
		    	Bitmap bitmap=BitmapFactory.decodeFile(fileName);
			     if(bitmap!=null)
			     {
					if(mBitmap!=null)
				    {
						mBitmap.recycle();
				    }
					mBitmap=resizeBitmap(bitmap);
					mHeadImage.setImageBitmap(mBitmap);
				}
			}
	   		//先从数据库中得到上次更新时间
		    
		    final HttpRequest request=new HttpRequest(this);
		    // With no stored time, an empty one is inserted so a row exists for `readJson` to
		    // update later.
		    String time=mHeadImageHelper.getUpdateTime(uid);
		    if(time==null||time.equals(""))
		    {
		    	time="";
		    	mHeadImageHelper.insertHeadImage(uid,time);
		    }
		      request.setUrl(ApplicationInfo.getUrl()+"/ws/user/avatar?uid="+uid+"&time="+time);
			    // Must be set before `submit`, because `onHttpResponse` branches on it.
			    mState=InterfaceState.getUrl;
			    Thread t=new Thread()
				{
					public void run() {
						try
						{
							request.submit();
						} catch (Exception e) {
						    e.printStackTrace();
						 }
					}
				};
				t.start();
	}

		
	/**
	 * Parses the avatar-info reply: it stores `url` in `mHeadUrl`, saves `time` as the user's last
	 * update time, and returns `message`. All three keys are required, since `getString` throws
	 * otherwise.
	 */
	private String  readJson(InputStream is) throws Exception{
		//解析json
	    StringBuilder builder = new StringBuilder();
	    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
	    String s = bufferedReader.readLine();
	    while(s != null){
	    	builder.append(s);
	        s = bufferedReader.readLine();
	    }

	    JSONObject jsonObject = new JSONObject(builder.toString());
	    String message=jsonObject.getString("message");
	    String url=jsonObject.getString("url");
	    String time=jsonObject.getString("time");
	    mHeadUrl=url;
	    String uid=UserData.getUserID();
	    mHeadImageHelper.updateHeadImage(uid,time);
	    return  message;
	}
	
	/**
	 * Builds a relative per-user directory ending in '/', so the uid can be appended directly as
	 * the file name.
	 */
	private String getFilePath(String uid)
	{
		return "sdcard/Alleto/headImage/"+uid+"/";
	}

	/**
	 * Called by the page when it needs a login. The URL is kept so `onActivityResult` can reopen
	 * it after a successful login.
	 */
	@Override
	public void Login(String url) {
		mLoginUrl=url;
		startActivityForResult(new Intent(MainActivity.this,LoginActivity.class), REQUEST_PAGE_LOGIN);
	}

	/**
	 * Opens the file manager in picking mode. The chosen path returns under `REQUEST_FILE`.
	 */
	@Override
	public void checkFile() {
		Intent intent=new Intent(MainActivity.this,FileManagerActivity.class);
		intent.setAction("com.alleto.utils.GET_FILE");
		startActivityForResult(intent, REQUEST_FILE);
	}

	@Override
	public void didStartLoading() {
		
	}

	@Override
	public void didStopLoading() {
		
	}

	/**
	 * The toast appears only when `DownLoadTaskManager` returns a non-null task.
	 */
	@Override
	public void download(String url, String path, String title) {
		if(DownLoadTaskManager.download(url, path, title)!=null)
			Toast.makeText(MainActivity.this, "成功添加任务到下载列表，点击菜单任务管理查看",Toast.LENGTH_SHORT).show();
	}

	@Override
	public String getDownLoadPath() {
		return Settings.getDownLoadPath();
	}

	@Override
	public void goHome() {
		createDialog(EXIT_DIALOG);
		mExitDialog.show();
	}

	/**
	 * The "_blank" target opens inside the app's `BrowserActivity`. Any other target goes to
	 * whatever app handles `ACTION_VIEW` for the URL.
	 */
	@Override
	public void open(String url, String target) {	
		if(target.equals("_blank"))
		{
			Intent i=new Intent(MainActivity.this,BrowserActivity.class);
			Bundle bm=new Bundle();
			bm.putString("url",url);
			i.putExtras(bm);
			startActivityForResult(i, REQUEST_BROWSER);
		}
		else{
		Uri uri = Uri.parse(url);  
	    Intent it = new Intent(Intent.ACTION_VIEW, uri);  
	    startActivity(it); 
		}
	}

	/**
	 * Unlike the menu icon, this also checks `isShowing()`, so a popup that is showing while
	 * `mPopShow` is false is dismissed rather than shown twice.
	 */
	@Override
	public void openorcloseMenu() {
		if(mPopWindow !=null){
			
			 if(!mPopWindow.isShowing()&&!mPopShow){
			     mPopWindow.showAtLocation((View) findViewById(R.id.main),Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM, 0, 0);
				 mPopShow=true;
			 }
			 else
			 {
				 mPopWindow.dismiss();
				}
				
			}
		
	}

	@Override
	public void repaint(IntRect repaintRect) {
		
	}

	@Override
	public void sendSMS(String address, String content, String mode) {
		// A null address becomes an empty `smsto:` URI, so the messaging app opens with no
		// recipient. The `mode` parameter is not used.
		Intent sms=new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+(address==null?"":address)));
		sms.putExtra("sms_body", content);
		startActivity(sms);
	}

	/**
	 * Fills the caller's map with the logged-in user's id, name, password, customer id and a
	 * "logined" flag. When not logged in, the map is left untouched.
	 */
	@Override
	public void setUserData(HashMap<String, String> map) {
		if(UserData.getLogin())
			{
			    map.put("userId", UserData.getUserID());
			    map.put("username", UserData.getUserName());
				map.put("userPassword", UserData.getPassword());
			    map.put("userCustomerId", UserData.getCustomerID());
			    map.put("logined", "true");
			}
		
	}

	/**
	 * Returns null: this activity reports no window rectangle to the browser.
	 */
	@Override
	public Rect windowRect() {
		return null;
	}

	/**
	 * Second half of the avatar refresh. In the `getUrl` stage a reply whose `message` is "1"
	 * starts a download from `mHeadUrl` in the `upDate` stage. In the `upDate` stage the body is
	 * saved to the cached avatar file and `UPDATEHEAD` is posted so the main thread shows it.
	 */
	@Override
	public void onHttpResponse(HttpRequest request) {
		// Relies on `mState` still holding the stage of the request that produced this reply.
		if(mState==InterfaceState.getUrl)
		{
			if(request.getStatusSuccess())
			{
				InputStream is=null;
				try {
					 is=request.getResponseInputStream();
					 String m=readJson(is);
					 // Any other message means no newer avatar, so nothing more is fetched. Parse
					 // errors are caught silently.
					 if(m.equals("1"))
					 {
						 // A request of its own: the finally below cancels this one's connection.
						 final  HttpRequest  httprequest=new HttpRequest(MainActivity.this);
						 httprequest.setUrl(mHeadUrl);
						 mState=InterfaceState.upDate;
						 Thread t=new Thread()
							{
								public void run()
								{
									try
									{
										httprequest.submit();
									} catch (Exception e) {
										
										e.printStackTrace();
									}
								}
							};
							t.start();
					 }
				} catch (Exception e) {
					
				}finally
				{
					if(is!=null)
					   try {
						is.close();
						} catch (IOException e) {
							return;
					    }
					// The finished request is cancelled once its stream is read, whether or not a
					// follow-up request was started.
					if(request!=null)
					{
					  request.cancel();
					}
					 
				}
			}
		}else if(mState==InterfaceState.upDate)
		{
		  // A failed status in this stage also clears the stored time, as the `else` below does,
		  // so the next `headUpdate` asks again.
		  if(request.getStatusSuccess())	
		  {
			InputStream is=null;
		    FileOutputStream  fileout=null;
		    try
		    {
		    	is=request.getResponseInputStream();
		   		String uid=UserData.getUserID();
		   		String path=getFilePath(uid);
		   	    // The per-user directory is created when missing, before the file inside it is
		   	    // opened for writing.
		   	    File file=new File(path);
			    if(!file.exists())
				{
			    	file.mkdirs();
				}
			     file=new File(path,uid);
			     String fileName=path+uid;
			     fileout=new FileOutputStream(file);
			     byte[] b=new byte[1024*1];
			     int ch;
			     while((ch = is.read(b)) != -1)
	    			fileout.write(b, 0, ch);
			     // The file is fully written before the path is posted, so the handler decodes a
			     // complete image.
			     Message message=new Message();
			    
			     message.what=UPDATEHEAD;
			     message.obj=fileName;
			     mHandler.sendMessage(message);
		      }
			 catch(IOException e)
			 {
				// A failed download forgets the time, so the next start downloads again.
				mHeadImageHelper.updateHeadImage(UserData.getUserID(), "");
				e.printStackTrace();
			 }
			 finally
			 {
				if(is!=null)
				   try {
					is.close();
					} catch (IOException e) {
						return;
				    }
				if(fileout!=null)
				try {
					 fileout.close();
					} catch (IOException e) {
						return;
				    }
				
				if(request!=null)
				{
				request.cancel();
			    }
			  }
		  }
		  else
			  mHeadImageHelper.updateHeadImage(UserData.getUserID(), "");
	   }
	}
	
	/**
	 * Scales by the smaller of the two ratios so the longer side becomes 30 px while keeping the
	 * aspect ratio. For example, 60×120 gives ratios 0.5 and 0.25, uses 0.25, and yields 15×30.
	 * The source is recycled when a new bitmap was made, so callers must not use it afterwards.
	 */
	public Bitmap  resizeBitmap(Bitmap bitmap)
    {
		       int   width;  
		       int   height;
		       int   newWidth=30;  
		       int   newHeight=30;  
		     
		       width=bitmap.getWidth();  
		       height=bitmap.getHeight();
		       float dValue1=0;
		       float dValue2=0;
		       Bitmap   btp; 
		       dValue1=(float)newWidth/width;
		       dValue2=(float)newHeight/height;
		       
		       // The smaller ratio belongs to the longer side. Here that is the width, so both
		       // axes use 30/width; for 120×60 that is 0.25, giving 30×15.
		       if(dValue1<dValue2)
		      {	  
		        Matrix   matrix   =   new  Matrix();  
		        float scaleWidth=(float)newWidth/width;  
		       float   scaleHeight=(float)newWidth/width;  
		        matrix.postScale(scaleWidth,scaleHeight);  
		        btp  = Bitmap.createBitmap(bitmap, 0, 0,  width,  height,  matrix,  true); 
		        if(btp!=bitmap)
		        bitmap.recycle();
		      }else
		      {
		    	Matrix   matrix   =   new  Matrix(); 
		    	float scaleWidth=(float)newHeight/height;  
			    float   scaleHeight=(float)newHeight/height;  
			    matrix.postScale(scaleWidth,scaleHeight);
			    btp  = Bitmap.createBitmap(bitmap, 0, 0,  width,  height,  matrix,  true); 
			    if(btp!=bitmap)
			    bitmap.recycle();
		      }
		     
		        // Returns the scaled bitmap, which `createBitmap` may return as the source itself
		        // when no new one is made.
		        return   btp;  
	}
	
}
