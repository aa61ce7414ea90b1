/*
 * Keeps saved login records in one SQLite table and copies a chosen record into the static
 * UserData fields. Each public method opens the database through the helper, runs one query,
 * insert or update, and closes it again, so no connection is held between calls. Updates are keyed
 * by uid or applied to every row. loadAutoLogin is the read path into load, and load reads columns
 * by position, so it depends on the column order fixed in onCreate.
 */
package com.alleto;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UserDatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "user";
	private static final String TABLE_NAME = "userData";
	/**
	 * Raising this number makes the framework call onUpgrade, which leaves the existing table as
	 * it is.
	 */
	private static final int DATABASE_VERSION = 1;
	
	public UserDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	public void onCreate(SQLiteDatabase db) {
		// The column order (id, uid, customerid, username, password, rememberpassword, logined,
		// autologin, rememberpwd) gives the positions 1 to 5 and 8 that load and getRememberPwd
		// read; adding a column before these would shift every index.
		String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (id INTEGER PRIMARY KEY,uid VARCHAR, customerid VARCHAR, username VARCHAR, password VARCHAR,rememberpassword VARCHAR,logined BOOLEAN, autologin BOOLEAN,rememberpwd BOOLEAN)"; 
		db.execSQL(sql);	
	}
	
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {	
	}
	
	public void loadAutoLogin() {
		SQLiteDatabase db = this.getReadableDatabase();
		// Matches every row whose autologin flag is stored as 1; if several rows match, load runs
		// for each and the last row read wins, since every call overwrites the same UserData
		// fields.
		Cursor cursor = db.query(TABLE_NAME, null , "autologin = 1", null,null,null, null);
		if ( cursor.getCount() > 0 )
		{
			if ( cursor.moveToFirst() )
			{
				do {
					load(cursor);
				} while (cursor.moveToNext());
			}
		}
		cursor.close();
		db.close();
	}
	
 	public boolean getUserData() {
		SQLiteDatabase db = this.getReadableDatabase();
		boolean hasUser = false;
		// Counts rows without any filter, so this is true as soon as any account has been saved.
		Cursor cursor = db.query(TABLE_NAME, null, null, null, null,null, null);
		if ( cursor.getCount() > 0 ) {
			hasUser = true;
		}
		cursor.close();
		db.close(); 
		return hasUser;
	}
 	
 	public boolean getIndividuallyUserData(String uid) {
		SQLiteDatabase db = this.getReadableDatabase();
		boolean hasUser = false;
		// The uid is bound as an argument; a null uid becomes the text "null" through
		// String.valueOf, so it never matches a NULL uid column.
		Cursor cursor = db.query(TABLE_NAME, null, "uid=?", new String[] { String.valueOf(uid) }, null,null, null);
		if ( cursor.getCount() > 0 ) {
			hasUser = true;
		}
		cursor.close();
		db.close(); 
		return hasUser;
	}
	
 	public String getRememberPwd(String uid) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, "uid=?", new String[] { String.valueOf(uid) }, null,null, null);
		String password = null;
		if ( cursor.getCount() > 0 ) {
			if ( cursor.moveToFirst() )
			{
				// Walks every matching row and keeps the last one's value; the result stays null
				// when no row matches or the column itself is NULL.
				do {
					// column 5 is rememberpassword
					password = cursor.getString(5);
				} while (cursor.moveToNext());
			}
		}
		cursor.close();
		db.close();
		return password;
	}
 	
 	/**
 	 * Always adds a new row; uid has no uniqueness constraint, so two calls with the same uid
 	 * leave two rows that later uid-keyed updates both change. The result is the new row id, or -1
 	 * if the insert fails.
 	 */
 	public long insertUserData(String uid, String customerID,String userName,String password,String rememberpassword,boolean logined,boolean autologin,boolean rememberpwd) {
		SQLiteDatabase db = this.getReadableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("uid", uid);
		cv.put("customerid",customerID);
		cv.put("username", userName);
		cv.put("password", password);
		cv.put("rememberpassword", rememberpassword);
		cv.put("logined", logined);
		cv.put("autologin", autologin);
		cv.put("rememberpwd", rememberpwd);
		long row = db.insert(TABLE_NAME, null, cv);
		db.close(); 
		return row;
		
	}
 	
 	public int updateAutoLogin(String uid, boolean autologin) {
 		SQLiteDatabase db = this.getReadableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("autologin", autologin);
		// Returns the number of rows changed, so 0 means the uid isn't stored.
		int row = db.update(TABLE_NAME, cv, "uid=?", new String[] { String.valueOf(uid) });
		db.close();
		return row;
 	}
 	
 	public int updateLogined(String uid, boolean logined) {
 		SQLiteDatabase db = this.getReadableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("logined", logined);
		int row = db.update(TABLE_NAME, cv, "uid=?", new String[] { String.valueOf(uid) });
		db.close();
		return row;
 	}
 	
 	public int updateRememberPwd(String uid, boolean rememberpwd,String password) {
 		SQLiteDatabase db = this.getReadableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("rememberpwd", rememberpwd);
		// When the flag is cleared, only the flag is written and the stored rememberpassword keeps
		// its old value.
		if ( rememberpwd )
			cv.put("rememberpassword", password);
		int row = db.update(TABLE_NAME, cv, "uid=?", new String[] { String.valueOf(uid) });
		db.close();
		return row;
 	}
 	
 	public int updateRememberPassword(String uid, String password) {
 		SQLiteDatabase db = this.getReadableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("rememberpassword", password);
		int row = db.update(TABLE_NAME, cv, "uid=?", new String[] { String.valueOf(uid) });
		db.close();
		return row;
 	}
 	
 	public int updateUserAutoLogin(boolean autologin) {
 		SQLiteDatabase db = this.getReadableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("autologin", autologin);
		// A null where clause changes every row, resetting the flag for all saved accounts at
		// once.
		int row = db.update(TABLE_NAME, cv, null, null);
		db.close();
		return row;
 	}
 	
 	public int updateUserLogined(boolean logined) {
 		SQLiteDatabase db = this.getReadableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("logined", logined);
		int row = db.update(TABLE_NAME, cv, null, null);
		db.close();
		return row;
 	}
 	
 	public int updateUserRememberPwd(boolean rememberpwd) {
 		SQLiteDatabase db = this.getReadableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("rememberpwd", rememberpwd);
		int row = db.update(TABLE_NAME, cv, null, null);
		db.close();
		return row;
 	}
 	
 	/**
 	 * The cursor must already sit on a row from a full-column query, because fields are read by
 	 * the fixed positions from onCreate. Login and auto-login are set to true for every row, since
 	 * this is reached only for rows that loadAutoLogin picked by their autologin flag.
 	 */
 	public void load(Cursor cursor)
	{
		String uid = cursor.getString(1);
		String customerID = cursor.getString(2);
		String username = cursor.getString(3);
		String password = cursor.getString(4);
		String rememberpassword = cursor.getString(5);
		long rememberpwd = cursor.getLong(8);
		
		UserData.setUserID(uid);
		UserData.setCustomerID(customerID);
		UserData.setUserName(username);
		UserData.setPassword(password);
		UserData.setLogin(true);
		UserData.setAutoLogin(true);
		// The flag comes back as a number, 1 for true; in any other case the remembered password
		// is not copied and UserData keeps whatever it held before.
		if ( rememberpwd == 1 )
		{
			UserData.setRememberPassword(true);
			UserData.setRememberPwd(rememberpassword);
		}
		else
			UserData.setRememberPassword(false);
		
	}
}
