/*
 * Shows upload tasks in an expandable list with two groups: group 0 holds in-progress tasks read
 * by index from UpLoadTaskManager, and group 1 holds finished ones from UpLoadHistoryTaskManager.
 * A timer started in onCreate calls ontimer, which refreshes the adapter so progress and speed
 * redraw, and getChildView stamps mLastUpdate each time it binds a row. Each child row's button
 * carries a tag that packs the group and child index; onClick decodes it to pause or resume a
 * task, or to open the uploaded file. A long press on a child opens a popup grid menu that leads
 * to delete or detail dialogs, and group clicks open one group while closing the other.
 */
package com.alleto;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.alleto.transfer.HistoryTask;
import com.alleto.transfer.Task;
import com.alleto.transfer.UpLoadHistoryTaskManager;
import com.alleto.transfer.UpLoadTaskManager;
import com.alleto.utils.MyUtil;
import com.valdedex.webcore.platform.MyTimer;
import com.valdedex.webcore.platform.OntimerListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The activity itself serves as the long-click listener, the row-button click listener, the timer
 * callback and the group-click listener; onCreate and getChildView register it for each role.
 */
public class UploadManagerActivity extends Activity implements AdapterView.OnItemLongClickListener, View.OnClickListener,
				OntimerListener, ExpandableListView.OnGroupClickListener{
	private 	ExpandableListView	mListView;
	private		TaskListAdapter		mAdapter;
	private		MyTimer				mTimer;
	private		PopupWindow			mPopupMenu;
	/**
	 * Time in milliseconds of the last child-row bind; ontimer compares the clock against it
	 * before refreshing.
	 */
	private 	long 				mLastUpdate;

	/**
	 * Icons and labels for the long-press menu, read by matching index: index 0 is delete and
	 * index 1 is details, as the menuPosition cases in onItemLongClick expect, so both arrays must
	 * keep the same order and length.
	 */
	private 	int[] 	popMenus = {R.drawable.del,R.drawable.taskinfo};
	private final String[] popMenusText = {"删除任务","任务详细"};
	/**
	 * Items of the delete dialog; the dialog's which value is the index, so 0 calls remove(false)
	 * and 1 calls remove(true).
	 */
	private final String[] deletelist = {"删除任务","删除任务和源文件"};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView and setFeatureInt after it, or the
        // custom title layout is not applied.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.task_manager);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText("上传管理");

		// List
		mListView = (ExpandableListView)findViewById(R.id.list);
		mListView.setGroupIndicator(null);
		mAdapter = new TaskListAdapter(this);
		mListView.setAdapter(mAdapter);

		// The in-progress group opens at start only if it has tasks; otherwise both groups start
		// collapsed.
		if (UpLoadTaskManager.count() != 0)
			mListView.expandGroup(0);

		mListView.setOnGroupClickListener(this);
		mListView.setOnItemLongClickListener(this);

		// 定时事件
		mTimer = new MyTimer(this);
		// The timer calls ontimer on this activity with both arguments set to 1000, and onDestroy
		// stops it.
		mTimer.start(1000, 1000);
		
		// 清空
		Button delete = (Button)findViewById(R.id.delete);
		delete.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Group 0 wins if it is expanded, even when getChildView has also opened group 1;
				// with both groups collapsed nothing is removed, and the list is refreshed anyway.
				if(mListView.isGroupExpanded(0)){
					if (UpLoadTaskManager.count() > 0)
						UpLoadTaskManager.removeAll();
				}else if(mListView.isGroupExpanded(1)){
					if (UpLoadHistoryTaskManager.count() > 0)
						UpLoadHistoryTaskManager.removeAll();
				}

				mAdapter.notifyDataSetChanged();
			}
		});
		
		
		// 退出
		Button exit = (Button)findViewById(R.id.exit);
		exit.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				finish();
			}
		});
	}
	
	
	/**
	 * Builds the grid adapter for the popup menu: each row maps itemImage to an icon id and
	 * itemText to a label, bound to item_image and item_text. menuImageArray is read with the
	 * label index, so it must hold at least as many entries as menuNameArray.
	 */
	private ListAdapter getMenuAdapter(String[] menuNameArray, int[] menuImageArray,int layout){    
     ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();    
     for(int i=0,size = menuNameArray.length;i<size;i++)  
     {    
         HashMap<String, Object> map = new HashMap<String, Object>();    
         map.put("itemImage", menuImageArray[i]);    
         map.put("itemText", menuNameArray[i]);    
         data.add(map);    
     }    
         
     return new SimpleAdapter(this,    
             data,layout,new String[] {"itemImage","itemText"},    
             new int[] {R.id.item_image,R.id.item_text});   
 } 
	
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		boolean handled = false;
		// Converts the flat row position into a packed group/child position; a long press on a
		// group header is not a child, so handled stays false and the event is not consumed.
		long packedPos = mListView.getExpandableListPosition(position);
		if(ExpandableListView.getPackedPositionType(packedPos) == ExpandableListView.PACKED_POSITION_TYPE_CHILD){
			final int groupPosition = ExpandableListView.getPackedPositionGroup(packedPos);
			final int childPosition = ExpandableListView.getPackedPositionChild(packedPos);

			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.task_long_menu, null, true);
			GridView gridView = (GridView) layout.findViewById(R.id.gridview);
			gridView.setAdapter(getMenuAdapter(popMenusText, popMenus,  R.layout.main_pop_menu));
			gridView.setLongClickable(false);
			gridView.setOnItemClickListener(new OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View itemView,
						int menuPosition, long itemId) {
					// The popup closes before any dialog opens; mPopupMenu is assigned below,
					// before the popup is shown, so it is set by the time an item can be tapped.
					mPopupMenu.dismiss();
					if(groupPosition == 0) {
						switch(menuPosition){
						case 0:
							{
								// The task is fetched when the menu item is tapped and captured,
								// so the delete choice acts on this object even if list positions
								// change while the dialog is open.
								final Task task = UpLoadTaskManager.get(childPosition);
								Builder dialog = new Builder(UploadManagerActivity.this);
								dialog.setTitle("删除当前选中项");
			
								DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int which){
										switch (which) {
										case 0:
											task.remove(false);
											break;
										case 1:
											task.remove(true);
											break;
										default:
											break;
										}
										// Refresh after removal so the group count and rows drop
										// the removed task.
										mAdapter.notifyDataSetChanged();
									}
								};
								dialog.setItems(deletelist, listener);
			
								DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								};
								dialog.setNegativeButton("取消", cancelListener);
			
								dialog.show();
								break;
							}
						case 1:
							{
								View view = null;
								TextView tvTitle = null;
								TextView tvRange = null;
								TextView tvCurrent = null;
								TextView tvSource = null;
		
								LayoutInflater factory = LayoutInflater.from(UploadManagerActivity.this);
								view = factory.inflate(R.layout.task_detail, null);
		
								tvTitle = (TextView) view.findViewById(R.id.name);
								tvRange = (TextView) view.findViewById(R.id.size);
								tvCurrent = (TextView) view.findViewById(R.id.currentsize);
								tvSource = (TextView) view.findViewById(R.id.savepath);
		
								// Each field re-reads the task at childPosition from the manager,
								// using the position captured when the popup was built.
								tvTitle.setText(UpLoadTaskManager.get(childPosition).name());
								tvRange.setText(UpLoadTaskManager.get(childPosition).fileSize() + "字节");
								tvCurrent.setText(UpLoadTaskManager.get(childPosition).volumeComplete() + "字节");
								tvSource.setText(UpLoadTaskManager.get(childPosition).fileName());
		
								Builder ad = new Builder(UploadManagerActivity.this);
								ad.setTitle("任务详细");
								ad.setView(view);
								ad.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.cancel();							
									}
								});
								ad.show();
								break;
							}
						default:
			
							break;
						}
					}else if(groupPosition == 1){
						switch(menuPosition){
						case 0:
						{
							// Same flow as the in-progress branch, but for history entries.
							final HistoryTask historyTask = UpLoadHistoryTaskManager.get(childPosition);
							Builder dialog = new Builder(UploadManagerActivity.this);
							dialog.setTitle("删除当前选中项");
		
							DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which){
									switch (which) {
									case 0:
										historyTask.remove(false);
										break;
									case 1:
										historyTask.remove(true);
										break;
									default:
										break;
									}
									mAdapter.notifyDataSetChanged();
								}
							};
							dialog.setItems(deletelist, listener);
		
							DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							};
							dialog.setNegativeButton("取消", cancelListener);
		
							dialog.show();
							break;
						}
						case 1:
						{
							View view = null;
							TextView tvTitle = null;
							TextView tvRange = null;
							TextView tvCurrent = null;
							TextView tvSource = null;
	
								LayoutInflater factory = LayoutInflater.from(UploadManagerActivity.this);
								view = factory.inflate(R.layout.task_detail, null);
	
								tvTitle = (TextView) view.findViewById(R.id.name);
								tvRange = (TextView) view.findViewById(R.id.size);
								tvCurrent = (TextView) view.findViewById(R.id.currentsize);
								tvSource = (TextView) view.findViewById(R.id.savepath);
	
							// The history entry supplies name, size and file name; both size
							// fields show getFileSize.
							tvTitle.setText(UpLoadHistoryTaskManager.get(childPosition).getName());
							tvRange.setText(UpLoadHistoryTaskManager.get(childPosition).getFileSize() + "字节");
							tvCurrent.setText(UpLoadHistoryTaskManager.get(childPosition).getFileSize() + "字节");
							tvSource.setText(UpLoadHistoryTaskManager.get(childPosition).getFileName());
	
							Builder ad = new Builder(UploadManagerActivity.this);
							ad.setTitle("任务详细");
							ad.setView(view);
							ad.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.cancel();							
								}
							});
							ad.show();				
							break;
						}
						default:
			
							break;
						}
					}							
				}
				
			});	
	
	     // focusable true lets the popup take touches and key events; a background drawable is set
	     // so that outside taps and the back key can close it.
	     mPopupMenu = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
			mPopupMenu.setBackgroundDrawable(new BitmapDrawable()); 
			mPopupMenu.showAtLocation(mListView , Gravity.CENTER, 0, 0);
			
			handled = true;
		}
		return handled;
	}

	
  // MyTimer 回调
	public void ontimer() {
		// Refreshes only when no row has been bound for at least 1000 ms; for example, with
		// mLastUpdate at 5000, a tick at 5600 does nothing and a tick at 6000 refreshes.
		if (System.currentTimeMillis() - mLastUpdate >= 1000) {
			mAdapter.notifyDataSetChanged();
		}
	}

	// 列表适配器
	public class TaskListAdapter extends BaseExpandableListAdapter {
		private final String TASK_RUNNING;
		private final String TASK_COMPLETED;
		private LayoutInflater mInflater;
		public TaskListAdapter(Context context) {
			TASK_RUNNING = "正在上传";
			TASK_COMPLETED = "已上传";
			mInflater = LayoutInflater.from(UploadManagerActivity.this);
		}

		/**
		 * No group object is kept; getGroupView builds headers from groupPosition alone.
		 */
		public Object getGroup(int groupPosition) {
			return null;
		}

		/**
		 * Group ids are simply the positions 0 and 1.
		 */
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
		
		
		class GroupHolder {
			ImageView mIcon;
			TextView mTitle;
			TextView mChildrenCount;
			ImageView mIndicator;
		}

		public int getGroupCount(){
			return 2;
		}

		/**
		 * Reuses header views through GroupHolder, switches the fold/unfold indicator by
		 * isExpanded, and shows the title with the manager's count in parentheses, e.g. "(3)" for
		 * three tasks.
		 */
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			GroupHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.task_title, null);
				holder = new GroupHolder();
				convertView.setTag(holder);
				holder.mTitle = (TextView) convertView.findViewById(R.id.groupName);
				holder.mChildrenCount = (TextView) convertView.findViewById(R.id.groupCount);
				holder.mIndicator = (ImageView)convertView.findViewById(R.id.Indicator);
				holder.mIcon = (ImageView) convertView.findViewById(R.id.icon);
			} else {
				holder = (GroupHolder) convertView.getTag();
			}
			
			if(isExpanded){
				holder.mIndicator.setImageDrawable(getResources().getDrawable(R.drawable.icon_download_unfold));
			}else{
				holder.mIndicator.setImageDrawable(getResources().getDrawable(R.drawable.icon_download_fold));
			}
			
			if(groupPosition == 0){
				holder.mIcon.setImageResource(R.drawable.uoloading);
				holder.mTitle.setText("正在上传");
				holder.mChildrenCount.setText("("+ UpLoadTaskManager.count() + ")");	
			}else if(groupPosition == 1){
				holder.mIcon.setImageResource(R.drawable.downloaded);
				holder.mTitle.setText("已上传");
				holder.mChildrenCount.setText("("+ UpLoadHistoryTaskManager.count() + ")");
			}
			
			return convertView;
		}

		public Object getChild(int groupPosition, int childPosition) {
			if(groupPosition == 0) {
				return UpLoadTaskManager.get(childPosition);
			}else if(groupPosition == 1) {
				return UpLoadHistoryTaskManager.get(childPosition);
			}else {
				return null;
			}
		}

		/**
		 * Child ids are the child positions, so they shift when an earlier task is removed.
		 */
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public int getChildrenCount(int groupPosition) {
			if(groupPosition == 0) {
				return UpLoadTaskManager.count();
			}else if(groupPosition == 1) {
				return UpLoadHistoryTaskManager.count();
			}else {
				return 0;
			}
		}
		
		/**
		 * mType records which layout a recycled row holds: 0, the int default, for task_item and 1
		 * for task_item_complete.
		 */
		class ChildHolder {
			ImageView mIcon;
			TextView mTitle;
			TextView mSize;
			TextView mSpeed;
			ProgressBar mProgress;
			Button mButton;
			int	mType;
		}
		
		/**
		 * Binds one child row: group 0 rows show state, speed, size and progress for a Task, and
		 * group 1 rows show an icon and action button by the file's type. Views are recycled only
		 * when their holder's mType matches the group.
		 */
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			ChildHolder holder = null;
			if(groupPosition == 0){
				// A recycled view built for the other group has a different layout, so it is
				// dropped and a fresh one is inflated.
				if (convertView != null) {
					holder = (ChildHolder) convertView.getTag();
					if(holder.mType == 1)//已上传
					{
						convertView = null;
					}
				}
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.task_item, null);
					holder = new ChildHolder();
					convertView.setTag(holder);
					convertView.setLongClickable(true);
					holder.mIcon = (ImageView) convertView.findViewById(R.id.downloadIcon);
					holder.mTitle = (TextView) convertView.findViewById(R.id.name);
					holder.mSize = (TextView) convertView.findViewById(R.id.size);
					holder.mSpeed = (TextView) convertView.findViewById(R.id.speed);
					holder.mProgress = (ProgressBar) convertView.findViewById(android.R.id.progress);
					holder.mButton = (Button) convertView.findViewById(R.id.button);
					// Every row button goes to the activity's onClick, which reads the packed tag
					// set below.
					holder.mButton.setOnClickListener(UploadManagerActivity.this);
				} 	
				
				final Task task = UpLoadTaskManager.get(childPosition);
				if (task != null) {
					// States are checked in this order: started, paused, error, completed, and
					// anything else is shown as waiting to start.
					if (task.isStarted()) {	//开始上传
						holder.mIcon.setImageResource(R.drawable.icon_upload);
						holder.mSpeed.setVisibility(View.VISIBLE);
						holder.mSpeed.setText(MyUtil.smartVolume(task.currentSpeed(), true, false));
						holder.mButton.setText("暂停");
					} else if (task.isPaused()) {	//暂停了
						holder.mIcon.setImageResource(R.drawable.icon_stop);
						holder.mSpeed.setVisibility(View.INVISIBLE);
						holder.mButton.setText("继续");
					}  else if (task.isError()){	//错误
						holder.mIcon.setImageResource(R.drawable.icon_error);
						holder.mSpeed.setVisibility(View.INVISIBLE);
						holder.mButton.setText("重试");
					} else if(task.isCompleted()) {	//已上传
						// A completed task still listed here only expands group 1; this branch
						// sets no icon, speed or button text.
						mListView.expandGroup(1);
					} else {
						holder.mIcon.setImageResource(R.drawable.taskicon_wait);
						holder.mSpeed.setVisibility(View.INVISIBLE);
						holder.mButton.setText("开始");
					}
					holder.mTitle.setText(task.mName);
					String size = MyUtil.smartVolume(task.fileSize(), false, false);
					String complete = MyUtil.smartVolume(task.volumeComplete(), false, false);
					holder.mSize.setText(complete + "/" + size);
					// A new drawable replaces the progress drawable on each bind and takes the old
					// bounds. Its level is percentComplete times 100 because drawable levels run
					// from 0 to 10000, so 45 percent gives 4500. The focus variant is used when
					// this task is the list's selected item.
					Rect bounds = holder.mProgress.getProgressDrawable().getBounds();
					if ((Task)mListView.getSelectedItem() == task) {
						Drawable d = getResources().getDrawable(R.drawable.progress_horizontal_focus);
						d.setBounds(bounds);
						d.setLevel(task.percentComplete()*100);
						holder.mProgress.setProgressDrawable(d);
					} else {
						Drawable progressDrawable = getResources().getDrawable(R.drawable.progress_horizontal);
						progressDrawable .setBounds(bounds);
						progressDrawable .setLevel(task.percentComplete()*100);//设置显示进度
						holder.mProgress.setProgressDrawable(progressDrawable);
					}
	
					// Packs the position as group*10000+child; for example, group 0 child 12 gives
					// 12 and group 1 child 7 gives 10007. onClick splits it with / and %, which
					// only holds while a group has fewer than 10000 children.
					holder.mButton.setTag(Integer.valueOf(groupPosition * 10000 + childPosition));//编码方式
				}
			}else if(groupPosition == 1){
				if (convertView != null) {
					holder = (ChildHolder) convertView.getTag();
					if(holder.mType == 0)//正在上传
					{
						convertView = null;
					}
				}

				if (convertView == null) {
					// holder.mType is set to 1 right after inflating, so later recycling can tell
					// this layout apart.
					convertView = mInflater.inflate(R.layout.task_item_complete, null);
					holder = new ChildHolder();
					convertView.setTag(holder);
					convertView.setLongClickable(true);
					holder.mType = 1;//已上传
					holder.mIcon = (ImageView) convertView.findViewById(R.id.image);
					holder.mTitle = (TextView) convertView.findViewById(R.id.filename);
					holder.mButton = (Button) convertView.findViewById(R.id.open);
					holder.mButton.setOnClickListener(UploadManagerActivity.this);
				} 
				
				final HistoryTask task = UpLoadHistoryTaskManager.get(childPosition);
				if(task != null){
					String fileName = task.getFileName();
					File fl = new File(fileName);
					// When the file no longer exists, the icon and button text keep whatever the
					// inflated or recycled view already shows.
					if(fl.exists()){
						// The type string picks the icon and button label; unmatched types fall
						// back to the unknown icon and the open label.
						String type = MyUtil.getMIMEType(fl, false);
						if(type.equals("audio")) {
							holder.mIcon.setImageResource(R.drawable.icon_music);
							holder.mButton.setText("播放");
						}else if(type.equals("video")) {
							holder.mIcon.setImageResource(R.drawable.icon_video);
							holder.mButton.setText("播放");
						}else if(type.equals("image")) {
							holder.mIcon.setImageResource(R.drawable.icon_picture);
							holder.mButton.setText("打开");
						}else if(type.equals("apk")) {
							holder.mIcon.setImageResource(R.drawable.icon_soft);
							holder.mButton.setText("安装");
						}else {
							holder.mIcon.setImageResource(R.drawable.icon_unknow);
							holder.mButton.setText("打开");
						}
					}
					holder.mTitle.setText(task.getName());
					holder.mButton.setTag(Integer.valueOf(groupPosition * 10000 + childPosition));
				}
			}

			// Every bind moves the timestamp, which holds off the next timer refresh for 1000 ms.
			mLastUpdate = System.currentTimeMillis();
			return convertView;
		}

		public boolean hasStableIds() {
			return true;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	/**
	 * Decodes the packed tag; for example, 10007 / 10000 = 1 and 10007 % 10000 = 7, giving history
	 * entry 7.
	 */
	public void onClick(View v){
		Integer position = (Integer) v.getTag();
		final int groupPosition = position / 10000;
		final int childPosition = position % 10000;
		if(groupPosition == 0) {
			final Task task = UpLoadTaskManager.get(childPosition);
			if (task != null) {
				// 暂停或出错时继续，否则暂停正在上传的任务
				if (task.isPaused() || task.isError()) {
					task.resume(false);
				} else {
					// A task that is neither paused, errored nor started is not changed by the
					// button.
					if (task.isStarted()) {
						task.pause();
					}
				}
			}
			mAdapter.notifyDataSetChanged();
		}else {
			final HistoryTask hTask = UpLoadHistoryTaskManager.get(childPosition);
			String fileName = hTask.getFileName();
			Intent intent = new Intent();
			// FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			File file = new File(fileName);
			if(!file.exists()) {
				Toast.makeText(UploadManagerActivity.this, "该文件已经不存在", Toast.LENGTH_SHORT).show();
			}else{
				String type = MyUtil.getMIMEType(file);
				if(type == "*/*"){
					Toast.makeText(UploadManagerActivity.this, "无法识别文件类型", Toast.LENGTH_SHORT).show();
				}else{
					// The catch covers the case where no installed app can handle the intent,
					// which startActivity reports by throwing.
					try{
						intent.setDataAndType(Uri.fromFile(file), type);
						startActivity(intent);
					}catch(Exception e){
						Toast.makeText(UploadManagerActivity.this, "没有可用程序打开本文件", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}
	/**
	 * Returning true consumes the click, so the list's own toggle never runs. Tapping a group
	 * opens it and closes the other, and tapping the open group leaves it open, so a click never
	 * leaves both groups collapsed.
	 */
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		if(groupPosition == 0){
			if(!parent.isGroupExpanded(0)){
				parent.expandGroup(0);
			}
			if(parent.isGroupExpanded(1)){
				parent.collapseGroup(1);
			}
		}else if(groupPosition == 1){
			if(!parent.isGroupExpanded(1)){
				parent.expandGroup(1);
			}
			if(parent.isGroupExpanded(0)){
				parent.collapseGroup(0);
			}
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		// The timer started in onCreate is stopped here, before the activity is torn down.
		mTimer.stop();
		super.onDestroy();
	}
}
