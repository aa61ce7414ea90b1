/*
 * Keeps completed downloads as HistoryTask entries in one static list, filled from the database by
 * load, with the newest added at the head. remove drops an entry from the list and deletes its
 * database row, so load must run first to set the database.
 */
package com.alleto.transfer;

import android.database.Cursor;

import java.util.ArrayList;

public class DownLoadHistoryTaskManager {
	private static ArrayList<HistoryTask> mList = new ArrayList<HistoryTask>();
	private static TaskDatabaseHelper mDatabase = null;
	
	public static void add(HistoryTask task) {
		mList.add(task);
	}
	
	public static void addHead(HistoryTask task) {
		mList.add(0, task);
	}
	
	public static void remove(HistoryTask task) {
		mList.remove(task);
		mDatabase.deleteDownload(task.getID());
	}
	
	public static void removeAll() {
		for (int i = mList.size() - 1; i >= 0; i--)
			mList.get(i).remove(false);
	}
	
	public static int count() {
		return mList.size();
	}
	
	public static HistoryTask get(int index) {
		return mList.get(index);
	}
	
	public static void load(TaskDatabaseHelper database) {
		Cursor cursor = database.getDownloaded();
		if (cursor.getCount() > 0) {
			if (cursor.moveToFirst())
				do {
					// Columns 0, 1, 3 and 4 give the id, name, file name and size; type 0 marks a
					// download.
					HistoryTask task = new HistoryTask();
					task.setType(0);
					task.setID(cursor.getInt(0));
					task.setName(cursor.getString(1));
					task.setFileName(cursor.getString(3));
					task.setFileSize(cursor.getInt(4));
					mList.add(task);
				} while (cursor.moveToNext());
		}
		cursor.close();
		mDatabase = database;
		
	}

}
