/*
 * Holds finished upload records in memory, filled by load() from the upload table's completed rows
 * and extended at the head as uploads complete. remove() deletes from both the list and the
 * database, so load() must have run to set mDatabase.
 */
package com.alleto.transfer;

import android.database.Cursor;

import java.util.ArrayList;

public class UpLoadHistoryTaskManager {
	private static TaskDatabaseHelper mDatabase = null;
    private static ArrayList<HistoryTask> mList = new ArrayList<HistoryTask>();

    //添加一条传输记录后
    public static void add(HistoryTask task) {
        mList.add(task); //加入到最后
    }

    //将传输记录加入头部
    public static void addHead(HistoryTask task) {
        mList.add(0, task); //加入到头部
    }

    public static void remove(HistoryTask task) {
        mList.remove(task); //从缓存队列删除
        mDatabase.deleteUpload(task.getID()); //同时从数据库中删除
    }

    public static void removeAll() {
        // Walks from the end so that, if an entry's remove takes it out of mList, the indexes
        // still to visit stay valid.
        for (int i = mList.size()-1; i >= 0; --i) {
            mList.get(i).remove(false);
        }
    }

    public static int count() { //数量
        return mList.size();
    }

    public static HistoryTask get(int i) { //获取
        return mList.get(i);
    }
    
    //加载已传完成信息
    public static void load(TaskDatabaseHelper database){
    	Cursor cursor = database.getUploaded();
    	if (cursor.getCount() > 0 && cursor.moveToFirst()){
    		do{  
    			HistoryTask task = new HistoryTask();
    			// Type 1 marks an upload, and the upload manager uses 0 for downloads; columns 3
    			// and 5 are path and size.
    			task.setType(1);
    			task.setID(cursor.getInt(0));
    			task.setName(cursor.getString(1));
    			task.setFileName(cursor.getString(3));
    			task.setFileSize(cursor.getInt(5));
    			
    			mList.add(task);
    		}while(cursor.moveToNext());
    	}
    	
    	cursor.close();
    	
    	mDatabase = database; //保存指针
    }

}
