/*
 * Keeps the last avatar update time, as a string per user id, in the headImage table of the head
 * database. Each public method is synchronized and opens, uses and closes the database itself, so
 * callers need nothing beyond constructing it with a Context.
 */
package com.alleto;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class HeadImageDataBaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "head";
	private static final String TABLE_HEAD = "headImage";
	private static final int DATABASE_VERSION = 1;
	
	public HeadImageDataBaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		String sql = "CREATE TABLE IF NOT EXISTS "+TABLE_HEAD+" " +
		"(id INTEGER PRIMARY KEY,uid VARCHAR, updatetime VARCHAR)";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_HEAD);

	}
	public synchronized String getUpdateTime(String uid){
		String updateTime = null; 
		// Each method opens and closes the database itself, one thread at a time, as the open
		// database is shared.
		SQLiteDatabase db = getReadableDatabase();
		// All columns come back in table order (id, uid, updatetime), hence index 2. If several
		// rows share a uid, the last one read wins; no row gives null.
		Cursor cursor = db.query(TABLE_HEAD, null, "uid=?", new String[] { String.valueOf(uid) }, null, null, null);
		if (cursor.getCount()>0&&cursor.moveToFirst())
		{
			do {
				updateTime = cursor.getString(2);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
        return updateTime;
	}
	public synchronized long insertHeadImage(String uid, String updateTime){
		
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("uid", uid);
		cv.put("updatetime", updateTime);
		// Returns the new row id, or -1 if SQLite rejects the insert.
		long id = db.insert(TABLE_HEAD, null, cv);
		db.close();
		return id;
	}
	public synchronized int updateHeadImage(String uid, String updateTime){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("updatetime", updateTime);
		// Returns how many rows matched uid, so 0 means no row was stored for it yet.
		int id = db.update(TABLE_HEAD, cv, "uid=?", new String[] { String.valueOf(uid) });
		db.close();
		return id;
	}
}
