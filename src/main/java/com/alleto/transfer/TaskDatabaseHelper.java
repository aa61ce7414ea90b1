/*
 * Keeps transfer records in an SQLite database, with one table for downloads and one for uploads;
 * each row holds name, URL, local path, sizes and a completion flag. The managers insert a row
 * when a task is created and update it with size and completed bytes as tasks save. They query the
 * tables split by is_completed into in-progress and finished lists. Each query returns an open
 * Cursor that the caller must close.
 */
package com.alleto.transfer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TaskDatabaseHelper extends SQLiteOpenHelper{
	private static final String DATABASE_NAME = "task"; //数据库名称
	
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on databases stored with a lower version.
	 */
	private static final int DATABASE_VERSION = 2; //数据库版本号
	
	private static final String TABLE_DOWNLOAD = "download"; //下载表名称
	private static final String TABLE_UPLOAD = "upload"; //上传表名称

	public TaskDatabaseHelper(Context ctx){ //构造函数
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
    	// Column order matters, because Task.load and the history manager read rows by index.
    	String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_DOWNLOAD +
		             " (id INTEGER PRIMARY KEY," +
		             "filename VARCHAR, " + //文件名
		             "url VARCHAR, " + //下载地址
		             "path VARCHAR, " + //本地路径
		             "size INTEGER," + //文件大小
		             "complete INTEGER, " + //已完成文件大小
		             "complete_time DATA, " + //完成时间
		             "is_completed BOOLEAN)"; //已完成标志
	       
	       db.execSQL(sql);
	       
	       sql = "CREATE TABLE IF NOT EXISTS upload (id INTEGER PRIMARY KEY," +
	              "filename VARCHAR, " + //文件/图片名
	              "url VARCHAR, " + //上传地址
	              "path VARCHAR, " + //本地路径
	              "submit_data VARCHAR," + //上传数据
	              "size INTEGER, " + //文件大小
	              "complete INTEGER, " + //已完成文件大小
	              "complete_time DATA, " + //完成时间
	              "is_completed BOOLEAN," +//已完成标志
	              "fileid VARCHAR)";    //服务器返回的文件ID 
	       
	       db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//上传表增加fileid列
		String sql = "ALTER TABLE upload ADD fileid varchar";
		// Runs only for databases created under an older version, since fresh ones get fileid from
		// onCreate; the added column is appended, so it lands at index 9 just as onCreate places
		// it.
		db.execSQL(sql);
	}


	public Cursor getDownloading(){
		SQLiteDatabase db = getReadableDatabase();
		// In-progress rows come newest first by insert id.
		return db.query(TABLE_DOWNLOAD, null, "is_completed=0", null, null, null, "id DESC");
	}
	
	public Cursor getUploading(){
		SQLiteDatabase db = getReadableDatabase();
		return db.query(TABLE_UPLOAD, null, "is_completed=0", null, null, null, "id DESC");
	}
	
	public Cursor getDownloaded(){
		SQLiteDatabase db = getReadableDatabase();
		// complete_time is stored as "yyyy-MM-dd HH:mm:ss" text, so the string order used here is
		// also time order.
		return db.query(TABLE_DOWNLOAD, null, "is_completed=1", null, null, null, "complete_time DESC");
	}
	
	public Cursor getUploaded(){
		SQLiteDatabase db = getReadableDatabase();
		return db.query(TABLE_UPLOAD, null, "is_completed=1", null, null, null, "complete_time DESC");
	}
	
	/**
	 * size and complete are left unset until the first updateDownload; returns the new row id, or
	 * -1 if the insert fails.
	 */
	public long insertDownload(String filename, String url, String path){
		SQLiteDatabase db = getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		cv.put("filename", filename);
		cv.put("url", url);
		cv.put("path", path);
		cv.put("is_completed", false);
		
		return db.insert(TABLE_DOWNLOAD, null, cv);
	}
	
	public long insertUpload(String filename, String url, String path, String submit_data, String fileId){
		SQLiteDatabase db = getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		cv.put("filename", filename);
		cv.put("url", url);
		cv.put("path", path);
		cv.put("submit_data", submit_data);
		cv.put("fileid", fileId);
		cv.put("is_completed", false);
		
	
		return db.insert(TABLE_UPLOAD, null, cv);
	}
	
	public int updateDownload(long id, int size, int complete){
		SQLiteDatabase db = getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		cv.put("size", size);
		cv.put("complete", complete);
		
		// The row counts as completed only when all bytes are done and the count is nonzero: size
		// 500 with complete 500 sets the flag and stamps the time, while size 0 with complete 0
		// does not. Each call rewrites the flag, so it can also be cleared.
		boolean is_completed = (size == complete && complete != 0);
		cv.put("is_completed", is_completed);
		if (is_completed){
			SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			cv.put("complete_time", dateformat.format(new Date()));
		}
		
		return db.update(TABLE_DOWNLOAD, cv, "id="+id, null);
	}
	
	public int updateUpload(long id, int size, int complete,String url,String fileid){
		SQLiteDatabase db = getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		cv.put("size", size);
		cv.put("complete", complete);
		cv.put("url", url); //上传地址
        cv.put("fileid", fileid); //服务器返回的文件ID
        
		// Same completion rule as updateDownload; url and fileid are rewritten on every update,
		// null included.
		boolean is_completed = (size == complete && complete != 0);
		cv.put("is_completed", is_completed);
		
		if (is_completed){
			SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			cv.put("complete_time", dateformat.format(new Date()));
		}
		
		return db.update(TABLE_UPLOAD, cv, "id="+id, null);
	}
	
	public void deleteDownload(long id){
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_DOWNLOAD, "id="+id, null);
	}
	
	public void deleteUpload(long id){
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_UPLOAD, "id="+id, null);
	}
	

}
