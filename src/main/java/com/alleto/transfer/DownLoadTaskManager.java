/*
 * Keeps the active download tasks in one static list, newest first, with their rows in the task
 * database. download prepares a task, puts it at the head, wakes the transfer worker and stores
 * the new row id in the task. The worker calls onRun on each pass, which starts at most one
 * waiting task when the started count is under the setting's limit and then runs every task.
 * onCompleted signals completion by sound or vibration, moves the task into the history list and
 * saves it; load must run first so that the database is set.
 */
package com.alleto.transfer;

import android.database.Cursor;
import android.media.MediaPlayer;

import com.alleto.Settings;
import com.alleto.VibratorManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ListIterator;

public class DownLoadTaskManager {
	private static final String COMPLETE_TASK_MUSIC = "/data/data/com.alleto/complete.wav";
	private static ArrayList<Task> mDownLoadList = new ArrayList<Task>();
	public static TaskDatabaseHelper mDatabase = null;
	
	public static Task download(String url, String path, String title) {			
		Task task = new Task();
		if (!task.prepareDownload(url, path, title))
			task = null;
		else {
			task = add(task);
			task.mID = mDatabase.insertDownload(task.name(), task.mURL, task.fileName());
		}			
		return task;
	}
	
	public static Task add(Task task) {
		// A null argument adds a blank task instead.
		if (task == null)
			task = new Task();
		mDownLoadList.add(0, task);
		DownLoadTransferManager.startThread();
		return task;
	}
	
	public static void resumeAll() {
		 ListIterator<Task> iter = mDownLoadList.listIterator();
         while (iter.hasNext()) {
            Task task = iter.next();
            task.resume(false);
         }		
	}
	
	public static void pauseAll() {
		ListIterator<Task> iter = mDownLoadList.listIterator();
        while (iter.hasNext()) {
           Task task = iter.next();
           task.pause();
        }
	}
	
	public static void removeAll() {
		for(int i = mDownLoadList.size() - 1; i >= 0; i--) {
			Task task = mDownLoadList.get(i);
			task.remove(!task.isCompleted());
		}
	}
	
	/**
	 * Walks backwards like removeAll, because Task.remove takes the task out of this list.
	 */
	public static void clearCompleted() {
		for (int i = mDownLoadList.size() - 1; i >= 0; i--) {
           Task task = mDownLoadList.get(i);
           if (task.isCompleted())
        	   task.remove(false);
        }
	}
	
	public static void clearPaused() {
		
	}
	
	public static void clear() {
		mDownLoadList.clear();
	}
	
	/**
	 * False for a task not in this list, whatever its own state.
	 */
	public static boolean isCompleted(Task task) {
		int index = mDownLoadList.indexOf(task);
		return index != -1 && task.isCompleted();
	}
	
	public static void remove(Task task) {
		int index = mDownLoadList.indexOf(task);
		// The database row is deleted only for a task found in the list.
		if (index != -1) {
			mDownLoadList.remove(index);
			mDatabase.deleteDownload(task.mID);
		}
	}
	
	public static boolean moveToHead(Task task) {
		int index = mDownLoadList.indexOf(task);
		if (index == -1)
			return false;
		 mDownLoadList.remove(index);
		 mDownLoadList.add(0, task);
		 return true;
	}
	
	public static boolean moveToTail(Task task) {
		int index = mDownLoadList.indexOf(task);
		if (index == -1)
			return false;
		 mDownLoadList.remove(index);
		 mDownLoadList.add(task);
		 return true;
	}
	
	public static boolean allowMoreTasks() {
		ArrayList<Task> downloadList = mDownLoadList;
		int n = 0;
		for (int i = 0, size = downloadList.size(); i < size; i++)
			if (downloadList.get(i).isStarted())
				n++;
		// Counts only tasks whose isStarted is true, so waiting or paused ones don't use up the
		// limit.
		return n < Settings.getMaxTaskCount(); 
	}
	
	public static boolean isSpaceAvailable(int volume, int path) {
		return true;
	}
	
	public static int getCompletedCount() {
		 int n = 0;
		 ListIterator<Task> iter = mDownLoadList.listIterator();
		 while (iter.hasNext()) {
			  Task task = iter.next();
			  if (task.isCompleted())
				  n++;
		 }
		 return n;
	}
	
	static public void onRun() {
		ArrayList<Task> downloadList = mDownLoadList;
		int n = downloadList.size();
		// Starts the first task, nearest the head, whose state is null, and only one per pass.
		if (allowMoreTasks())
			for (int i = 0; i < n; i++) {
				Task task = downloadList.get(i);
				if (task.state() == null) {
					task.resume(true);
					break;
				}
			}
		// Walks from the end: a task removed at index i during the pass leaves the lower indices
		// unchanged.
		for (int i = n - 1; i >= 0; i--) {
			Task task = downloadList.get(i);
			task.onRun();
		}
	}
	
	static public void onCompleted(Task task) {
		
		// The prompt setting selects a sound, played from COMPLETE_TASK_MUSIC, or a 1000 ms
		// vibration; failures to play are only logged.
		if (Settings.getTaskCompletePrompt().equals("声音")) {
			MediaPlayer mediaPlayer = new MediaPlayer();
			try {
				mediaPlayer.setDataSource(new FileInputStream(new File(COMPLETE_TASK_MUSIC)).getFD());
				mediaPlayer.prepare();
				mediaPlayer.start();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else if (Settings.getTaskCompletePrompt().equals("振动")){
			VibratorManager.getVibrator().vibrate(1000);
		}
		
		// The task must still be in the list: indexOf gives -1 otherwise, and remove(-1) throws.
		mDownLoadList.remove(mDownLoadList.indexOf(task));
		HistoryTask historyTask = new HistoryTask();
		
		historyTask.setID((int) task.mID);
		// Type 0 marks a download and 1 anything else, and the history entry keeps the task's
		// database id.
		historyTask.setType(task.type() == Task.TaskType.ttDownload? 0 : 1);
		historyTask.setName(task.name());
		historyTask.setFileName(task.fileName());
		historyTask.setFileSize(task.fileSize());
		DownLoadHistoryTaskManager.addHead(historyTask);
		task.save();
	}
	
	public  static int count() {
		return mDownLoadList.size();
	}
	
	public static Task get(int index) {
	    // Returns null past the end; a negative index throws.
	    return (index < mDownLoadList.size() ? mDownLoadList.get(index) : null);
	}
	
	public static void load(TaskDatabaseHelper database) {
		Cursor cursor = database.getDownloading();
		if (cursor.getCount() > 0 && cursor.moveToFirst()) {
			do {
				Task task = new Task();
				// Rows are appended in cursor order, unlike download, which adds new tasks at the
				// head.
				task.load(Task.TaskType.ttDownload, cursor);
				mDownLoadList.add(task);
			} while (cursor.moveToNext());	
		}
		cursor.close();
		mDatabase = database;
	}
	
	public static void save() {
		int n = mDownLoadList.size();	
		for (int i = 0; i < n; i++) 
			mDownLoadList.get(i).save();
	}

}
