/*
 * Shows a paged list of chat posts fetched from the server and lets the user publish a new post
 * through a dialog. ChatDataTask runs getChatData off the main thread, which builds a chatlog URL
 * and submits an HttpRequest. onHttpResponse reads the body and stores it on the request, and
 * onPostExecute parses that JSON into mUserInfo. The list adapter wraps those entries between a
 * refresh row and a more row, and clicks on those rows start fetches for newer or older posts.
 * Results from the fetch thread and the posting thread reach the main thread as mHandler messages,
 * and the shared mType field tells onHttpResponse which kind of reply it is reading.
 */
package com.alleto;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alleto.net.HttpRequest;
import com.alleto.net.HttpRequestListener;
import com.valdedex.webcore.platform.MyTimer;
import com.valdedex.webcore.platform.OntimerListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatActivity extends Activity implements HttpRequestListener, AbsListView.OnScrollListener, OntimerListener,AdapterView.OnItemClickListener{

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id)
	{
		// Rows are laid out as the refresh row at 0, entries at 1 to n, and the more row at n+1,
		// where n is mUserInfo.size(). The refresh row asks for posts newer than mLastUpdateTime.
		// Setting mPressed before notifyDataSetChanged makes both reload rows show their spinner
		// until the fetch ends.
		if(position == 0){
			mPressed = true;
			String time = mLastUpdateTime;
			mIsBefore = false;
			startTask(time);
			mListAdapter.notifyDataSetChanged();
		}else if(position == mUserInfo.size()+1){
			mPressed = true;
			// position-2 is the last entry's index. With 5 entries the more row is position 6 and
			// reads index 4, whose time marks where the older page starts.
			UserInfo ui = mUserInfo.get(position-2);
			String time = ui.getTime();
			
			// mIsBefore must be set before startTask, because getChatData picks type=1 from it and
			// onPostExecute uses it to append rather than insert.
			mIsBefore = true;
			startTask(time);
			mListAdapter.notifyDataSetChanged();
		}else{
			mPressed = false;
			// Entry rows are offset by one for the refresh row, so position 1 maps to index 0. The
			// click opens the poster's space page in BrowserActivity, passing the URL under the
			// "url" extra.
			UserInfo ui = mUserInfo.get(position-1);
			String uid = ui.getUid();
			String url = "http://blog.community.example/mzp/space.php?uid="+uid;
			Intent in = new Intent(this,BrowserActivity.class);
			Bundle b = new Bundle();
			b.putString("url", url);
			in.putExtras(b);
			startActivity(in);
		}
	}
	
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}
	
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	@Override
	public void ontimer()
	{
		// Re-binds the visible rows on each timer tick without changing the data.
		mListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Scales a bitmap to fit inside 30 by 30 while keeping its aspect ratio, using the smaller of
	 * the two factors. For 60 by 120, dWidth is 0.5 and dHeight is 0.25, so the else branch scales
	 * by 0.25 to give 15 by 30.
	 */
	public Bitmap resizeBitmap(Bitmap image){
    	int width = 30;
    	int height = 30;
		int imgWidth = image.getWidth();
    	int imgHeight = image.getHeight();
    	float dWidth = (float) width/imgWidth;
    	float dHeight = (float) height/imgHeight;
    	if(dWidth < dHeight){
    		Matrix matrix = new Matrix();
        	matrix.postScale((float) width/imgWidth, (float) width/imgWidth);
        	Bitmap resized = Bitmap.createBitmap(image, 0, 0, imgWidth, imgHeight, matrix, true);
        	// In this branch the source bitmap is recycled after the copy, so the passed bitmap
        	// can no longer be drawn when width is the limiting side.
        	image.recycle();
        	image = resized;
    	}else{
    		Matrix matrix = new Matrix();
        	matrix.postScale((float) height/imgHeight, (float) height/imgHeight);
        	image = Bitmap.createBitmap(image, 0, 0, imgWidth, imgHeight, matrix, true);
    	}
    	return image;
    }
	
	/**
	 * Creates a directory named after imgUrl and returns a file of the same name inside it. For
	 * "123" the result is "sdcard/Alleto/headImage/123/123".
	 */
	private String getFilePath(String imgUrl){
	    String imgPath = "sdcard/Alleto/headImage/"+imgUrl+"/";
	    File file = new File(imgPath);
	    // mkdirs also creates any missing parent directories; no file is created at the returned
	    // path.
	    if(!file.exists()){
		   file.mkdirs();
	    }
		imgPath += imgUrl;
		return imgPath;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, and the custom title layout is
		// applied right after it, so the title view and the title buttons exist for the
		// findViewById calls below.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.chat);
		getWindow().setFeatureInt(
                Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		TextView title = (TextView)findViewById(R.id.title);
		title.setText("灌水");
		ImageButton back = (ImageButton)findViewById(R.id.back);
		back.setFocusable(false);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				finish();
			}
		});
		
		ImageButton load = (ImageButton)findViewById(R.id.load);
		load.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clears the entries first so getCount drops to 0 and no rows show under the
				// loading overlay. A null time fetches the first page again.
				mUserInfo.clear();
				mLoad.setVisibility(View.VISIBLE);
				mListAdapter.notifyDataSetChanged();
				startTask(null);
			}
		});
		
		LayoutInflater factory = LayoutInflater.from(this);
        // The dialog layout is inflated once, and its edit box and report button are reused on
        // every open. Text stays in the box until REPORT_SUCCESS or REPORT_NET_FAIL handling
        // clears mReport.
        final View view = factory.inflate(R.layout.chat_report, null);
        mDialog= new Dialog(this, R.style.dialog);
        mDialog.setContentView(view,
        	new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        mReport = (EditText)view.findViewById(R.id.edit);
		Window w = mDialog.getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		Display d = this.getWindowManager().getDefaultDisplay();
		// With percent at 1 the dialog asks for the full display size, and a negative y moves it
		// up by a third of the display height. For an 800-pixel-tall display lp.y is -266. The
		// attributes object is changed in place, and onConfigurationChanged repeats the same sums
		// after rotation.
		float percent = 1;
		lp.height = (int)(d.getHeight()*percent);
		lp.width = (int)(d.getWidth()*percent);
		int offsetY = d.getHeight()/3;
		lp.y = -offsetY;
		
		
		ImageButton write = (ImageButton)findViewById(R.id.write);
		write.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v)
			{	
				mDialog.show();
				final EditText detail = (EditText)view.findViewById(R.id.edit);
				Button report = (Button)view.findViewById(R.id.report);
				// A new listener is set on each open and replaces the previous one, so a single
				// handler reads the box when report is pressed.
				report.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String content = detail.getText().toString();
						if(content.equals("")){
							Toast.makeText(ChatActivity.this, "内容不能为空", Toast.LENGTH_LONG).show();
						}else{
							// The content goes into the query string, so it is UTF-8 encoded
							// first. If encoding throws, REPORT_FAIL is posted and abstracts stays
							// null.
							String abstracts = null;
							try {
								abstracts = URLEncoder.encode(content, "UTF-8");
							} catch (UnsupportedEncodingException e) {
								Message message = new Message();
			    				message.what = REPORT_FAIL;
			    				mHandler.sendMessage(message);
							}
							final HttpRequest request = new HttpRequest(ChatActivity.this);
							String url = ApplicationInfo.getUrl()+"/ws/chat/add?content="
							+abstracts;
							request.setUrl(url);
							// mType is set before submit so onHttpResponse reads the reply as a
							// post result rather than chat data.
							mType = DataType.reportData;
							// The submit runs on a worker thread. Any exception becomes
							// REPORT_NET_FAIL, which the handler turns into a toast plus the same
							// reload as a success.
							new Thread(){
								public void run(){
									try {
										request.submit();
									} catch (Exception e1) {
										Message message = new Message();
					    				message.what = REPORT_NET_FAIL;
					    				mHandler.sendMessage(message);
									}
								}
							}.start();
						}
						
					}
				});
			}
		});
		
		// The task starts before mLoad, mList and mListAdapter are assigned. This works because
		// onPostExecute and mHandler messages both run on the main thread, and so only after
		// onCreate returns.
		startTask(null);
		mLoad = (RelativeLayout)findViewById(R.id.loading);
		mList = (ListView)findViewById(R.id.list);
		mLoad.setVisibility(View.VISIBLE);
		//设置等待框
		ProgressBar progress = (ProgressBar)findViewById(R.id.prb);
		Drawable draw = this.getResources().getDrawable(R.drawable.loading);
		progress.setIndeterminateDrawable(draw);
		
		mList.setOnScrollListener(this);
		mList.setOnItemClickListener(this);
		mListAdapter = new ListAdapter(this, mList);
		mList.setAdapter(mListAdapter);
		
	}
	
	public void onHttpResponse(HttpRequest request) 
	{
		// mType selects the reader. A post reply is a short status body, while a chat reply is
		// JSON that getChatData hands back.
		if(mType == DataType.reportData){
			if(request.getStatusSuccess()){
				InputStream in = null;
				try {
					in = request.getResponseInputStream();
					String m = readData(in);
					// Only the bodies "0" and "-1" are mapped. Any other body sends no message, so
					// the dialog stays open with no toast.
					if(m.equals("0")){
						Message message = new Message();
		    			message.what = REPORT_SUCCESS;
		    			mHandler.sendMessage(message);
					}else if(m.equals("-1")){
						Message message = new Message();
		    			message.what = REPORT_FAIL;
		    			mHandler.sendMessage(message);
					}
				} catch (Exception e) {
					Message message = new Message();
	    			message.what = REPORT_FAIL;
	    			mHandler.sendMessage(message);
				}

				// The stream is closed after the try, so it is closed even when reading throws. A
				// close error is also reported as REPORT_FAIL.
				if(in != null){
					try {
						in.close();
					} catch (IOException e) {
						Message message = new Message();
		    			message.what = REPORT_FAIL;
		    			mHandler.sendMessage(message);
					}
				}
			}else{
				Message message = new Message();
    			message.what = REPORT_FAIL;
    			mHandler.sendMessage(message);
			}
		}else if(mType == DataType.getData){
			if(request.getStatusSuccess()){
				try {
					InputStream in = request.getResponseInputStream();
					// The raw JSON is not parsed here. It is stored on the request so getChatData
					// can return it through getData, and onPostExecute parses it on the main
					// thread.
					String data = readChatDataJson(in);
					
					request.setGetData(data);
					
					// Waits one second before the request is cancelled in finally. Any exception
					// here, including an interrupt of the sleep, is reported as GET_FAIL.
					Thread.sleep(1000);
				} catch (Exception e) {
					Message message = new Message();
	    			message.what = GET_FAIL;
	    			mHandler.sendMessage(message);
				} finally {
					if(request != null){
						request.cancel();
					}
				}
			}else{
				Message message = new Message();
				message.what = GET_FAIL;
				mHandler.sendMessage(message);
			}
		}
	}
	
	/**
	 * Joins all lines of the body with the line breaks removed, decoding bytes with the platform
	 * default charset. An empty stream gives an empty string.
	 */
	private String readData(final InputStream in) throws Exception {
		
		final StringBuilder buffer = new StringBuilder();
		final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
		for (String data = bufferedReader.readLine(); data != null; data = bufferedReader.readLine())
		{
			buffer.append(data);
		}
		return buffer.toString();
	}
	
	/**
	 * Reads the body the same way as readData. Valid JSON survives the dropped line breaks because
	 * they can only separate tokens.
	 */
	private String readChatDataJson(final InputStream in) throws Exception {
		
		final StringBuilder buffer = new StringBuilder();
		final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
		for (String data = bufferedReader.readLine(); data != null; data = bufferedReader.readLine())
		{
			buffer.append(data);
		}
		return buffer.toString();
	}
	
	/**
	 * Builds one of three chatlog queries, always page 1 of size 20: no time for the latest page,
	 * or a time with type=1 when mIsBefore is set and type=0 otherwise. It runs on the AsyncTask
	 * thread and returns request.getData(), which holds the body onHttpResponse stored. A submit
	 * exception posts GET_NET_FAIL.
	 */
	private String getChatData(String time){
		String host = ApplicationInfo.getUrl();
		final HttpRequest request = new HttpRequest(this);
		String url;
		if(time == null){
			url = host+"/ws/chat/getchatlogs?"
			+"pageNo=1"+"&pageSize=20";
		}else{
			// The one-argument encode uses the platform default charset and escapes characters
			// such as spaces in the timestamp.
			String lastTime = URLEncoder.encode(time);
			if(mIsBefore){
				url = host+"/ws/chat/getchatlogs?"
				+"pageNo=1"+"&pageSize=20"+"&time="+lastTime+"&type="+1;
			}else{
				url = host+"/ws/chat/getchatlogs?"
				+"pageNo=1"+"&pageSize=20"+"&time="+lastTime+"&type="+0;
			}			
		}
		request.setUrl(url);
		mType = DataType.getData;
		try {
			request.submit();
		} catch (Exception e) {
			Message message = new Message();
			message.what = GET_NET_FAIL;
			mHandler.sendMessage(message);
		}
		return request.getData();
	}
	
	/**
	 * Maps mUserInfo onto list rows with a reload row at each end, and loads each row's avatar
	 * through HeadImageManager.
	 */
	private class ListAdapter extends BaseAdapter{
		private final int TYPE_RELOAD = 0;
		private final int TYPE_CHAT_DATA = 1;
		private final int TYPE_UPDATE = 2;
		private LayoutInflater mInflater;
		private ListView mListView;
		private HeadImageManager mHeadImageManager;
		
		public ListAdapter(Context context, ListView view){
			mInflater = LayoutInflater.from(context);
			mListView = view;
			mHeadImageManager = new HeadImageManager(context);
		}
		
		/**
		 * Both ends share TYPE_RELOAD so their views can be recycled for each other. getView then
		 * sets the text for each position.
		 */
		public int getItemViewType(int position){
			if(position == 0 || position == mUserInfo.size()+1){
				return TYPE_RELOAD;
			}
			return TYPE_CHAT_DATA;
		}
		
		/**
		 * Must match the types getItemViewType returns, which are only 0 and 1, so the list keeps
		 * one recycle pool for each.
		 */
		public int getViewTypeCount(){
			return 2;
		}
		
		/**
		 * With no entries the list is empty, which also hides the refresh and more rows. Otherwise
		 * two rows are added, so 3 entries give 5 rows.
		 */
		public int getCount() {
			int count = mUserInfo.size();
			if(count == 0){
				return 0;
			}
			return count+2;
		}

		public Object getItem(int position) {
			return mUserInfo.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			ReloadHolder reloadHolder = null;
			int type = getItemViewType(position);
			// A recycled view comes from the pool of the same type, so its tag holds the matching
			// holder kind.
			if(convertView == null){
				switch(type){
				case TYPE_RELOAD:
					convertView = mInflater.inflate(R.layout.text_list_item, null);
					reloadHolder = new ReloadHolder();
					reloadHolder.mReloadView = (TextView)convertView.findViewById(R.id.reload);
					reloadHolder.mUpdateProgressView = (RelativeLayout)convertView.findViewById(R.id.refresh);
					reloadHolder.mUpdateProgress = (ProgressBar)convertView.findViewById(R.id.progress);
					Drawable draw = getResources().getDrawable(R.drawable.loading);
					reloadHolder.mUpdateProgress.setIndeterminateDrawable(draw);
					convertView.setTag(reloadHolder);
					break;
					
				case TYPE_CHAT_DATA:
					convertView = mInflater.inflate(R.layout.chat_list_item, null);
					holder = new ViewHolder();
					holder.mUserNameView = (TextView)convertView.findViewById(R.id.userName);
					holder.mTextView = (TextView)convertView.findViewById(R.id.text);
					holder.mImageView = (ImageView)convertView.findViewById(R.id.image);
					holder.mTimeView = (TextView)convertView.findViewById(R.id.time);
					convertView.setTag(holder);
					break;
				}
			}else{
				switch(type){
				case TYPE_RELOAD:
					reloadHolder = (ReloadHolder)convertView.getTag();
					break;
					
				case TYPE_CHAT_DATA:
					holder = (ViewHolder)convertView.getTag();
					break;
				}
			}
		
			switch(type){
			case TYPE_RELOAD:
				// While a fetch started from a reload row is running, both reload rows show the
				// spinner. Otherwise position 0 shows the refresh label and the last row shows the
				// more label.
				if(mPressed){
					reloadHolder.mReloadView.setVisibility(View.GONE);
					reloadHolder.mUpdateProgressView.setVisibility(View.VISIBLE);
				}else{
					reloadHolder.mReloadView.setVisibility(View.VISIBLE);
					reloadHolder.mUpdateProgressView.setVisibility(View.GONE);
					if(position == 0){
						reloadHolder.mReloadView.setText("刷新");
					}else{
						reloadHolder.mReloadView.setText("更多");
					}
				}
				break;
				
			case TYPE_CHAT_DATA:
				UserInfo userInfo = mUserInfo.get(position-1);
				String userName = userInfo.getUserName();
				String text = userInfo.getContent();
				String time = userInfo.getTime();
				final String uid = userInfo.getUid();
				holder.mUserNameView.setText(userName);
				holder.mTimeView.setText(time);
				holder.mTextView.setText(text);
				
				// Tagging the image view with the uid lets the callback find the view by tag
				// later. The callback therefore only reaches a view that is still tagged with this
				// uid, so a row recycled for another poster keeps its own image.
				holder.mImageView.setTag(uid);
				Bitmap cachedImage = mHeadImageManager.loadDrawable(uid, new HeadImageManager.ImageCallback(){
					public void imageLoaded(Bitmap imageBitmap) {
						ImageView imageViewByTag = (ImageView) mListView.findViewWithTag(uid);
						if(imageViewByTag != null){
							if(imageBitmap != null){
								imageViewByTag.setImageBitmap(imageBitmap);
							}else{
								imageViewByTag.setImageResource(R.drawable.default_avatar);
							}
						}

					}				
				});
				// A bitmap returned now is shown at once. On null the default avatar is shown, and
				// imageLoaded may replace it later.
				if(cachedImage != null){
					holder.mImageView.setImageBitmap(cachedImage);
				}else{
					holder.mImageView.setImageResource(R.drawable.default_avatar);
				}
				
				break;
			}
			
			return convertView;
		}
		
		private class ViewHolder{
			TextView mUserNameView;
			TextView mTextView;
			TextView mTimeView;
			ImageView mImageView;
		}
		
		private class ReloadHolder{
			TextView mReloadView;
			ProgressBar mUpdateProgress;
			RelativeLayout mUpdateProgressView;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// The dialog was sized from the old display in onCreate, so its size and offset are
		// recomputed here. Dismissing and showing it again applies them to a dialog that is
		// already open.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				|| getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			Window w = mDialog.getWindow();
			WindowManager.LayoutParams lp = w.getAttributes();
			Display d = this.getWindowManager().getDefaultDisplay();
			float percent = 1;
			lp.height = (int)(d.getHeight()*percent);
			lp.width = (int)(d.getWidth()*percent);
			int offsetY = d.getHeight()/3;
			lp.y = -offsetY;
			if(mDialog.isShowing()){
				mDialog.dismiss();
				mDialog.show();
			}
		}
	}
	
	/**
	 * Fetches one page in the background and merges it into mUserInfo on the main thread.
	 */
	private class ChatDataTask extends AsyncTask<String, Integer, String>{

		protected String doInBackground(String... params)
		{
			String result = null;
			// startTask always passes one argument, possibly null, so params[0] is either the time
			// or null for the first page.
			if(params != null){
				result = getChatData(params[0]);
			}else{
				result = getChatData(null);
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// A null result changes nothing here. Failures before this point reach the handler as
			// GET_FAIL or GET_NET_FAIL, which reset mPressed and the loading overlay.
			if(result != null){
				try {
					JSONObject jsonObject = new JSONObject(result);
					JSONArray jsonArray = jsonObject.getJSONArray("result");
					mLastUpdateTime = jsonObject.getString("lastUpdateTime");
					int length = jsonArray.length();
					for(int i=0; i<length; i++){
						JSONObject jsonObjectDetail = (JSONObject)jsonArray.opt(i);
						String anonymity = jsonObjectDetail.getString("anonymity");
						String content = jsonObjectDetail.getString("content");
						String datetimes = jsonObjectDetail.getString("datetimes");
						String uid = jsonObjectDetail.getString("uid");
						UserInfo userInfo = new UserInfo();
						userInfo.setUserName(anonymity);
						userInfo.setContent(content);
						userInfo.setTime(datetimes);
						userInfo.setUid(uid);
						// Older posts are appended. Newer ones are inserted at index i so the
						// batch keeps server order above the old entries: with [C, D] and a batch
						// [A, B], add(0, A) then add(1, B) gives [A, B, C, D].
						if(mIsBefore){
							mUserInfo.add(userInfo);
						}else{
							mUserInfo.add(i, userInfo);
						}
							
					}
					if(mLoad.isShown()){
						mLoad.setVisibility(View.GONE);
					}
					// mPressed is cleared before the notify so the reload rows go back to their
					// labels.
					mPressed = false;
					mList.setVisibility(View.GONE);
					mListAdapter.notifyDataSetChanged();
					mList.setVisibility(View.VISIBLE);
					
				} catch (Exception e) {
					// A malformed reply, such as one missing result, lastUpdateTime or an entry
					// field, stops the merge. Entries added before the failing one stay in
					// mUserInfo, and the spinner and overlay are reset.
					if(mPressed){
						mPressed = false;
						mListAdapter.notifyDataSetChanged();
					}
					if(mLoad.isShown()){
						mLoad.setVisibility(View.GONE);
					}
				}
			}
		}		
	}
	
	private void startTask(String lastTime){
		// Each call makes a new task because an AsyncTask instance can be executed only once.
		ChatDataTask task = new ChatDataTask();
		task.execute(lastTime);
	}
	
	/**
	 * Codes carried in Message.what from worker threads to mHandler.
	 */
	private final int GET_FAIL = 1; //获取灌水失败
	private final int GET_SUCCESS = 2; //获取灌水成功
	private final int REPORT_SUCCESS = 3; //发表成功
	private final int REPORT_FAIL = 4; //发表失败
	private final int UPDATEHEAD = 5;
	private final int REPORT_NET_FAIL = 6; //发表失败
	private final int GET_NET_FAIL = 7;
	
	private EditText mReport;
	private Dialog mDialog;
	/**
	 * Chat entries in display order, read by the adapter. They are cleared and filled only from
	 * main-thread code: click listeners, handleMessage and onPostExecute.
	 */
	private ArrayList<UserInfo> mUserInfo = new ArrayList<UserInfo>();
	/**
	 * Created during activity construction on the main thread, so handleMessage runs there. This
	 * lets worker threads update views only by sending it messages.
	 */
	private Handler mHandler = new Handler(){//创建消息处理器对象

		@Override
	   	public void handleMessage(Message message){
	   		// 处理从子线程发送过来的消息
	   		super.handleMessage(message);
	   		switch(message.what){
	   			case GET_FAIL:
	   				if(mPressed){
	   					mPressed = false;
	   					mListAdapter.notifyDataSetChanged();
	   				}
	   				if(mLoad.isShown()){
	   					mLoad.setVisibility(View.GONE);
	   				}
	   				break;
	   			case GET_SUCCESS:
	   				if(mLoad.isShown()){
   						mLoad.setVisibility(View.GONE);
   					}	   					
   					mList.setVisibility(View.GONE);
   					mListAdapter.notifyDataSetChanged();
   					mList.setVisibility(View.VISIBLE);
   					break;
	   			case REPORT_NET_FAIL:
	   				Toast.makeText(ChatActivity.this, "无法连接网络，请检查网络配置", Toast.LENGTH_SHORT).show();
	   				//之后同样关闭对话框并重新加载列表
	   			case REPORT_SUCCESS:
	   				mDialog.dismiss();
	   				mReport.setText("");
	   				mUserInfo.clear();
	   				mLoad.setVisibility(View.VISIBLE);
	   				mListAdapter.notifyDataSetChanged();
	   				startTask(null);
	   				break;
	   			case REPORT_FAIL:
	   				Toast.makeText(ChatActivity.this, "灌水发表失败", Toast.LENGTH_SHORT).show();
	   				break;
	   			case GET_NET_FAIL:
	   				if(mPressed){
	   					mPressed = false;
	   					mListAdapter.notifyDataSetChanged();
	   				}
	   				if(mLoad.isShown()){
	   					mLoad.setVisibility(View.GONE);
	   				}
	   				Toast.makeText(ChatActivity.this, "无法连接网络，请检查网络配置", Toast.LENGTH_SHORT).show();
	   				break;
	   		}
	   	}	   	
	};
	
	private MyTimer mTimer;
	/**
	 * True when the pending fetch asks for older posts. It is read both when building the URL and
	 * when merging the result.
	 */
	private boolean mIsBefore;
	private RelativeLayout mLoad;
	private ListView mList;
	private ListAdapter mListAdapter;
	/**
	 * Set from each successful reply and sent as the time for the refresh row's next fetch.
	 */
	private String mLastUpdateTime;
	/**
	 * True while a fetch started from a reload row is running. getView reads it to show the
	 * spinner in those rows.
	 */
	private boolean mPressed;
	private boolean mFirst;
	/**
	 * The kind of the last request submitted; onHttpResponse reads it to choose a reader.
	 */
	private DataType mType;
	
	private enum DataType
	{
		getData, reportData
	}
	
	/**
	 * One chat entry as read from the reply: anonymity becomes the user name, plus content,
	 * datetimes and uid.
	 */
	private class UserInfo{
		String mUserName;
		String mContent;
		String mTime;
		String mUid;
		
		private void setUserName(String userName){
			mUserName = userName;
		}
		
		private String getUserName(){
			return mUserName;
		}
		
		private void setContent(String content){
			mContent = content;
		}
		
		private String getContent(){
			return mContent;
		}
		
		private void setTime(String time){
			mTime = time;
		}
		
		private String getTime(){
			return mTime;
		}
		
		private void setUid(String uid){
			mUid = uid;
		}
		
		private String getUid(){
			return mUid;
		}
		
		
	}
}
