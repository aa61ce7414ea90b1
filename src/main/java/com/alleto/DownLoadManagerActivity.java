/*
 * Shows download tasks in a two-group expandable list: group 0 holds running tasks read live from
 * DownLoadTaskManager, and group 1 holds finished entries from DownLoadHistoryTaskManager.
 * TaskListAdapter pulls every row straight from those two managers, so notifyDataSetChanged is the
 * only way the screen picks up new state. A timer calls ontimer, which redraws the list when no
 * child row has been drawn for a second. Row buttons pause, resume or open a file through onClick,
 * which decodes the group and child from the button's tag. A long press on a row opens a popup
 * grid for deleting the task or showing its details.
 */
package com.alleto;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.alleto.transfer.DownLoadHistoryTaskManager;
import com.alleto.transfer.DownLoadTaskManager;
import com.alleto.transfer.HistoryTask;
import com.alleto.transfer.Task;
import com.alleto.utils.MyUtil;
import com.valdedex.webcore.platform.MyTimer;
import com.valdedex.webcore.platform.OntimerListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 下载管理界面
 */
public class DownLoadManagerActivity extends Activity 
					implements OnItemLongClickListener,OnClickListener,OntimerListener, OnGroupClickListener,OnItemSelectedListener{
	
	private ExpandableListView mListView;
	private TaskListAdapter mAdapter;
	/**
	 * Written by getChildView each time a child row is drawn and read by ontimer. This keeps the
	 * timer from redrawing while rows are already being drawn.
	 */
	private long mLastUpdate;  //上次数据刷新时间
	private PopupWindow mPopupMenu;
	/**
	 * 下载长按后PopMenu的图标和文字
	 */
	private int[] popMenus={R.drawable.del,R.drawable.taskinfo};
	/**
	 * Parallel to popMenus: index 0 is delete and index 1 is details, matching the menuPosition
	 * cases in onItemLongClick.
	 */
	private final String[] popMenusText={"删除任务","任务详细"};
	/**
	 * Index 0 calls remove(false) and index 1 calls remove(true), the second label saying the
	 * source file goes too.
	 */
	private final String[] deletelist={"删除任务","删除任务和源文件"};
	/**
	 * Built with this activity as its listener, so ticks arrive in ontimer; it is stopped in
	 * onDestroy.
	 */
	private MyTimer mTimer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires the custom title feature to be requested before setContentView, and
		// setFeatureInt to come after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.task_manager);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title); 
		((TextView)findViewById(R.id.title)).setText("下载管理");
		mListView = (ExpandableListView)findViewById(R.id.list);
		mListView.setGroupIndicator(null);
		mAdapter = new TaskListAdapter(this);
		mListView.setAdapter(mAdapter);
		// Group 0 opens at start only when running tasks exist. With none, both groups start
		// collapsed.
		if(DownLoadTaskManager.count()!=0){
			mListView.expandGroup(0);
		}
			
			
		mListView.setOnGroupClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mListView.setOnItemSelectedListener(this);
		mTimer= new MyTimer(this);
		mTimer.start(1000, 1000);
		
		Button delete=(Button)findViewById(R.id.delete);
		delete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clears whichever group is open, checking group 0 first. onGroupClick keeps at
				// most one open through clicks, so at most one list is emptied; with neither open
				// nothing is removed, but the list still redraws.
				if(mListView.isGroupExpanded(0)){
					if(DownLoadTaskManager.count()>0){
						DownLoadTaskManager.removeAll();
					}
				}else if(mListView.isGroupExpanded(1)){
					if(DownLoadHistoryTaskManager.count()>0){
						DownLoadHistoryTaskManager.removeAll();
					}
				}
				mAdapter.notifyDataSetChanged();
			}
		});
		
		Button exit=(Button)findViewById(R.id.exit);
		exit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}


	/**
	 * Builds one map per menu entry from two parallel arrays. menuImageArray must be at least as
	 * long as menuNameArray or the loop throws. The keys bind in order to R.id.item_image and
	 * R.id.item_text, so each image is passed as a resource id.
	 */
	private ListAdapter getMenuAdapter(String[] menuNameArray,int[] menuImageArray,int layout)
	{
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for(int i=0,size = menuNameArray.length;i<size;i++)
		{
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", menuImageArray[i]);
			map.put("itemText", menuNameArray[i]);	
			data.add(map);
		}

		return new SimpleAdapter(this, data,layout,  new String[] {"itemImage","itemText"}, 
				new int[] {R.id.item_image,R.id.item_text});
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {

		// position is a flat index over headers and children, so it is converted to a packed
		// group/child position first.
		long packedPosition = mListView.getExpandableListPosition(position); 
		final int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
		final int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
		
		// A long press on a group header returns false, leaving the event to the list's default
		// handling.
		if (ExpandableListView.getPackedPositionType(packedPosition) != ExpandableListView.PACKED_POSITION_TYPE_CHILD) 
			return false;
		
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new popup is built on every long press, and mPopupMenu always points to the latest
		// one, which the grid handler dismisses.
		ViewGroup menuView=(ViewGroup) inflater.inflate(R.layout.task_long_menu, null,true);

		final GridView menuGrid = (GridView) menuView.findViewById(R.id.gridview);
		menuGrid.setAdapter(getMenuAdapter(this.popMenusText,popMenus,R.layout.main_pop_menu));
		menuGrid.requestFocus();
		menuGrid.setLongClickable(false);
		menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {		
			public void onItemClick(AdapterView<?> parent, View itemView, int menuPosition,long itemId) {
				//消除PopupWindow
				mPopupMenu.dismiss();
				// childPosition is fixed when the menu opens. The delete dialog takes its task when
				// it opens, so a task that finishes or goes meanwhile doesn't shift the choice.
				if(groupPosition==0){
					switch (menuPosition) {
					case 0:
						final Task task = DownLoadTaskManager.get(childPosition);
						AlertDialog.Builder dialog =new AlertDialog.Builder(DownLoadManagerActivity.this);
						dialog.setTitle("删除当前选中项");
						dialog.setItems(deletelist, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch(which){
								case 0:
									task.remove(false);
									break;
								case 1:
									task.remove(true);
									break;
								default:
									break;
								}
								mAdapter.notifyDataSetChanged();
							}			
						});
						dialog.setNegativeButton("取消", new DialogInterface.OnClickListener(){	
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
						dialog.show();
						break;
					case 1:
						LayoutInflater factory=LayoutInflater.from(DownLoadManagerActivity.this);
			        	View view=factory.inflate(R.layout.task_detail, null);
			        	TextView tvFileName=(TextView)view.findViewById(R.id.name);
			        	TextView tvFileSize=(TextView)view.findViewById(R.id.size);
			        	TextView tvCurrentSize=(TextView)view.findViewById(R.id.currentsize);
			        	TextView tvSavePath=(TextView)view.findViewById(R.id.savepath);
			        	tvFileName.setText(DownLoadTaskManager.get(childPosition).name());
			        	// A running task's details show total and downloaded sizes in bytes, each
			        	// read again through get(childPosition).
			        	tvFileSize.setText(DownLoadTaskManager.get(childPosition).fileSize()+"字节");
			        	tvCurrentSize.setText(DownLoadTaskManager.get(childPosition).volumeComplete()+"字节");
			        	tvSavePath.setText(DownLoadTaskManager.get(childPosition).fileName());
			        	AlertDialog.Builder dialog1=new AlertDialog.Builder(DownLoadManagerActivity.this);
			        	dialog1.setTitle("任务详细");
			        	dialog1.setView(view);
			        	dialog1.setPositiveButton("确定", new DialogInterface.OnClickListener(){
			       			public void onClick(DialogInterface dialog, int whichButton) {
			       				dialog.cancel();
			       			}
			       		});
			        	dialog1.show();
						break;
					default:
						break;
					}
				}else if(groupPosition==1){
					switch (menuPosition) {
					case 0:
						final HistoryTask historyTask = DownLoadHistoryTaskManager.get(childPosition);
						AlertDialog.Builder dialog =new AlertDialog.Builder(DownLoadManagerActivity.this);
						dialog.setTitle("删除当前选中项");
						dialog.setItems(deletelist, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch(which){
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
						});
						dialog.setNegativeButton("取消", new DialogInterface.OnClickListener(){	
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
						dialog.show();
						break;
					case 1:
						LayoutInflater factory=LayoutInflater.from(DownLoadManagerActivity.this);
			        	View view=factory.inflate(R.layout.task_detail, null);
			        	TextView tvFileName=(TextView)view.findViewById(R.id.name);
			        	TextView tvFileSize=(TextView)view.findViewById(R.id.size);
			        	TextView tvCurrentSize=(TextView)view.findViewById(R.id.currentsize);
			        	TextView tvSavePath=(TextView)view.findViewById(R.id.savepath);
			        	tvFileName.setText(DownLoadHistoryTaskManager.get(childPosition).getName());
			        	tvFileSize.setText(DownLoadHistoryTaskManager.get(childPosition).getFileSize()+"字节");
			        	// A history entry is shown with its file size in both size fields.
			        	tvCurrentSize.setText(DownLoadHistoryTaskManager.get(childPosition).getFileSize()+"字节");
			        	tvSavePath.setText(DownLoadHistoryTaskManager.get(childPosition).getFileName());
			        	AlertDialog.Builder dialog1=new AlertDialog.Builder(DownLoadManagerActivity.this);
			        	dialog1.setTitle("任务详细");
			        	dialog1.setView(view);
			        	dialog1.setPositiveButton("确定", new DialogInterface.OnClickListener(){
			       			public void onClick(DialogInterface dialog, int whichButton) {
			       				dialog.cancel();
			       			}
			       		});
			        	dialog1.show();
						break;
					default:
						break;
					}
				}
			}
		});
	    mPopupMenu = new PopupWindow(menuView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);  
	    // A background drawable is set so the focusable popup can close on an outside touch or the
	    // back key.
	    mPopupMenu.setBackgroundDrawable(new BitmapDrawable());
	    mPopupMenu.showAtLocation(mListView, Gravity.CENTER, 0, 0);
	    mPopupMenu.update();
		return true;
	}

	@Override
	public void onClick(View v) {
		// The tag is groupPosition * 10000 + childPosition, set in getChildView. For example,
		// group 1, child 3 gives 10003, which decodes to 1 and 3. This holds while childPosition
		// stays below 10000.
		Integer position = (Integer)v.getTag();
		int groupPosition=position/10000;
		int childPosition =position%10000;
		if(groupPosition==0){
			Task task = DownLoadTaskManager.get(childPosition);
			if(task!=null){
				// A paused or failed task resumes (继续 / 重试) and a running one pauses. In other
				// states the click only redraws the list.
				if(task.isPaused() || task.isError()){
					task.resume(false);
				}else if(task.isStarted()){
					task.pause();
				}
			}
			mAdapter.notifyDataSetChanged();
		}else{
			// Only history entries of type 0 open a file. Other types leave the click with no
			// effect.
			HistoryTask task=DownLoadHistoryTaskManager.get(childPosition);
			if(task.getType()==0){
				String fileName=task.getFileName();
				Intent intent = new Intent();
		        // ACTION_VIEW with the file's MIME type lets the system pick a viewer, player or
		        // installer.
		        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        intent.setAction(android.content.Intent.ACTION_VIEW);
		        File file=new File(fileName);
		        if(!file.exists()){
		        	Toast.makeText(this, "该文件已经不存在", Toast.LENGTH_SHORT).show();
		        }else{
		        	String type = MyUtil.getMIMEType(file);
		        	if("*/*".equals(type)){
		        		Toast.makeText(this, "无法识别文件类型", Toast.LENGTH_SHORT).show();
		        	}else{
		        		try{
		        		intent.setDataAndType(Uri.fromFile(file), type);
		        		startActivity(intent);
		        		}catch(Exception e){
		        			Toast.makeText(this, "没有可用程序打开本文件", Toast.LENGTH_SHORT).show();
		        		}
		        	}
		        }
			}
		}
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		// Makes the two groups act like an accordion: the clicked group opens and the other
		// closes. Clicking a group that is already open leaves it open.
		if(groupPosition==0){
			if(!parent.isGroupExpanded(0)){
				parent.expandGroup(0);
			}
			if(parent.isGroupExpanded(1)){
				parent.collapseGroup(1);
			}
		}else if(groupPosition==1){
			if(!parent.isGroupExpanded(1)){
				parent.expandGroup(1);
			}
			if(parent.isGroupExpanded(0)){
				parent.collapseGroup(0);
			}
		}
		// Returning true consumes the click, so the list's own expand/collapse toggle does not
		// also run and undo the state set above.
		return true;
	}

	/**
	 * Group count is fixed at 2, and each group's children come from its own manager on every
	 * call, so the adapter keeps no copy of the data.
	 */
	public class TaskListAdapter extends BaseExpandableListAdapter{
		private LayoutInflater mInflater;
		private final String TASK_RUNNING="进行中";
		private final String TASK_COMPLETED="已完成";
		
		@Override
		public boolean hasStableIds() {
			return false;
		}
		
		public TaskListAdapter(Context context) {    
			mInflater = LayoutInflater.from(DownLoadManagerActivity.this);
    	} 

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			if(groupPosition==0){
				return DownLoadTaskManager.get(childPosition);
			}else if(groupPosition==1){
				return DownLoadHistoryTaskManager.get(childPosition);
			}
			return 0;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			if(groupPosition==0){
				// Counts are read live, so after a removal the next notifyDataSetChanged shows the
				// new size.
				return DownLoadTaskManager.count();
			}else if(groupPosition==1){
				return DownLoadHistoryTaskManager.count();
			}
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if(groupPosition==0){
				// Running and finished rows use different layouts, told apart by
				// ChildHolder.mType: 0 for task_item and 1 for task_item_complete. A recycled view
				// of the other kind is dropped and a new one inflated.
				ChildHolder holder = null;
				if(convertView != null){
					holder = (ChildHolder)convertView.getTag();
					if(holder.mType == 1)
						convertView = null;
				}
				if (convertView == null) {

					convertView = mInflater.inflate(R.layout.task_item, null);
					holder = new ChildHolder();
					convertView.setTag(holder);
					convertView.setLongClickable(true);
					holder.mIcon =(ImageView)convertView.findViewById(R.id.downloadIcon);
					
					holder.mTitle =(TextView)convertView.findViewById(R.id.name);
					holder.mSize =  (TextView)convertView.findViewById(R.id.size);			
					holder.mSpeed =  (TextView)convertView.findViewById(R.id.speed);
					holder.mProgress = (ProgressBar)convertView.findViewById(android.R.id.progress);
							
					holder.mButton = (Button)convertView.findViewById(R.id.button);
					// Every row button shares the activity's onClick, which tells rows apart by
					// the tag set below.
					holder.mButton.setOnClickListener(DownLoadManagerActivity.this);
				}
				Task task = DownLoadTaskManager.get(childPosition);
				if(task != null){
					if(task.isStarted()){
						holder.mIcon.setImageResource(R.drawable.icon_download);
						holder.mSpeed.setVisibility(View.VISIBLE);
						holder.mSpeed.setText(MyUtil.smartVolume(task.currentSpeed(),true,false));
						holder.mButton.setText("暂停");
					}
					else if(task.isPaused()){
						holder.mIcon.setImageResource(R.drawable.icon_stop);
						holder.mSpeed.setVisibility(View.INVISIBLE);
						holder.mButton.setText("继续");
					}else if(task.isError()){
						holder.mIcon.setImageResource(R.drawable.icon_error);
						holder.mSpeed.setVisibility(View.INVISIBLE);
						holder.mButton.setText("重试");
					} else if (task.isCompleted()){
						// A completed task still in the running list opens the finished group. Its
						// icon and button keep whatever the recycled view last showed.
						mListView.expandGroup(1);
					}
					else{
						holder.mIcon.setImageResource(R.drawable.taskicon_wait);
						holder.mSpeed.setVisibility(View.INVISIBLE);
						holder.mButton.setText("开始");
					}
					holder.mTitle.setText(task.mName);
					String size = MyUtil.smartVolume(task.fileSize(),false,false);
					String complete = MyUtil.smartVolume(task.volumeComplete(),false,false);
					holder.mSize.setText(complete+"/"+size);
					// Encodes the row's group and child into the tag that onClick decodes with /
					// and % 10000.
					holder.mButton.setTag(Integer.valueOf(groupPosition * 10000 + childPosition));
					int level = 0;
					Rect bounds = holder.mProgress.getProgressDrawable().getBounds();
					// The selected row is found by comparing its item with the task by reference.
					// That row gets the focus-styled progress drawable and others get the plain
					// one.
					if((Task)mListView.getSelectedItem() == task)
					{
						Drawable d= getResources().getDrawable(R.drawable.progress_horizontal_focus);
						d.setBounds(bounds);
						// Drawable levels run from 0 to 10000, so the percentage is scaled by 100.
						// For example, 45 percent gives level 4500.
						level =task.percentComplete()*100;
						d.setLevel(level);
						holder.mProgress.setProgressDrawable(d);
					}else{
						Drawable drawable = getResources().getDrawable(R.drawable.progress_horizontal);
						drawable.setBounds(bounds);
						level = task.percentComplete()*100;
						drawable.setLevel(level);
						holder.mProgress.setProgressDrawable(drawable);
					}
				}
			}else if(groupPosition==1){
				ChildHolder holder1 = null;
				if(convertView != null){
					holder1 = (ChildHolder)convertView.getTag();
					if(holder1.mType == 0)
						convertView = null;
				}
				if (convertView == null) {

					convertView = mInflater.inflate(R.layout.task_item_complete, null);
					holder1 = new ChildHolder();
					convertView.setTag(holder1);
					convertView.setLongClickable(true);
					// mType 1 marks a finished-row holder. Running-row holders keep the default 0.
					holder1.mType=1;
					holder1.mIcon =(ImageView)convertView.findViewById(R.id.image);
					holder1.mTitle =(TextView)convertView.findViewById(R.id.filename);
		
					holder1.mButton = (Button)convertView.findViewById(R.id.open);
					holder1.mButton.setOnClickListener(DownLoadManagerActivity.this);
				}
				HistoryTask task=DownLoadHistoryTaskManager.get(childPosition);
				if(task!=null){
					String fileName = task.getFileName();
					File file=new File(fileName);
					// The icon and button label are set only when the file still exists. Otherwise
					// the recycled view keeps its previous icon and label.
					if(file.exists()){
						// The type category decides the label: audio and video get play, apk gets
						// install, and images and unknown types get open.
						String fileType = MyUtil.getMIMEType(file,false);
						if(fileType.equals("audio")){
							holder1.mIcon.setImageResource(R.drawable.icon_music);
							holder1.mButton.setText("播放");
						}else if(fileType.equals("video")){
							holder1.mIcon.setImageResource(R.drawable.icon_video);
							holder1.mButton.setText("播放");
						}else if(fileType.equals("image")){
							holder1.mIcon.setImageResource(R.drawable.icon_picture);
							holder1.mButton.setText("打开");
						}else if(fileType.equals("apk")){
							holder1.mIcon.setImageResource(R.drawable.icon_soft);
							holder1.mButton.setText("安装");
						}else{
							holder1.mIcon.setImageResource(R.drawable.icon_unknow);
							holder1.mButton.setText("打开");
						}
					}
					holder1.mTitle.setText(task.getName());
					holder1.mButton.setTag(Integer.valueOf(groupPosition * 10000 + childPosition));
				}
			}
			
		    // Updated after every child row, so ontimer skips its own refresh while rows are
		    // drawing.
		    mLastUpdate=System.currentTimeMillis();
			return convertView;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public long getGroupId(int groupPosition) {
			// The group position serves as the id, 0 for running and 1 for finished.
			return groupPosition;
		}

		@Override
		public int getGroupCount() {
			return 2;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			GroupHolder  holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.task_title, null);
				holder = new GroupHolder();
				convertView.setTag(holder);
				holder.mIcon =(ImageView)convertView.findViewById(R.id.icon);
				holder.mTitle =(TextView)convertView.findViewById(R.id.groupName);
				holder.mChildrenCount =(TextView)convertView.findViewById(R.id.groupCount);
				holder.mIndicator=(ImageView)convertView.findViewById(R.id.Indicator);
			}else {
	            holder = (GroupHolder) convertView.getTag();
	         }

			// The indicator image follows isExpanded, since the built-in group indicator is turned
			// off in onCreate.
			if(isExpanded){
				holder.mIndicator.setImageDrawable(getResources().getDrawable(R.drawable.icon_download_unfold));
			}else{
				holder.mIndicator.setImageDrawable(getResources().getDrawable(R.drawable.icon_download_fold));
			}
			if(groupPosition==0){
				holder.mIcon.setImageResource(R.drawable.downloading);
				holder.mTitle.setText(TASK_RUNNING);
				// The header count comes from the managers, matching getChildrenCount.
				holder.mChildrenCount.setText("("+DownLoadTaskManager.count()+")");
			}else if(groupPosition==1){
				holder.mIcon.setImageResource(R.drawable.downloaded);
				holder.mTitle.setText(TASK_COMPLETED);
				holder.mChildrenCount.setText("("+DownLoadHistoryTaskManager.count()+")");
			}
			return convertView;
		}

		class ChildHolder{
			ImageView mIcon;
			TextView mTitle;
			TextView mSize;
			TextView mSpeed;
			ProgressBar mProgress;
			Button mButton;
			/**
			 * 0 for a running-row holder and 1 for a finished-row holder, checked before reusing a
			 * convertView.
			 */
			int mType;
		}
			
		class GroupHolder{
			
			ImageView mIcon;
			TextView mTitle;
			TextView mChildrenCount;
			ImageView mIndicator;
		}
		
	}
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
		
	}

	@Override
	public void ontimer() {
			// Redraws only if no child row was drawn in the last second. When both groups are
			// collapsed no child row is drawn, so mLastUpdate stays old and every tick redraws.
			if(System.currentTimeMillis() - mLastUpdate >= 1000){
					mAdapter.notifyDataSetChanged();
			}
	}
	

	@Override
	protected void onDestroy() {
		// The timer is stopped before the activity is torn down, so no later tick calls
		// notifyDataSetChanged on this activity's adapter.
		mTimer.stop();
		super.onDestroy();
	}
}
