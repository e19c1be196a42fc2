/*
 * Creates and migrates an SQLite database with a calllog table of unique call-log ids and a
 * call_refuse table seeded from a string array resource. SQLiteOpenHelper calls onCreate on first
 * open, onUpgrade when the stored version is lower than 2, and onDowngrade when it is higher.
 */
package com.galtedex.coshipdialer.provider;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.galtedex.coshipdialer.R;

public class InfoDataBaseHelper extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "information.db";
	private static final String TAG = "InfoDataBaseHelper";
	private Context mContext;
	private Resources resources;
	public InfoDataBaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
		resources = mContext.getResources();
		Log.d(TAG, "InfoDataBaseHelper database");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "oncreat new database");
	    // UNIQUE ON CONFLICT REPLACE means that inserting an existing calllog_id deletes the old
	    // row and adds a new one with a new _id.
	    String sql="CREATE TABLE calllog (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"calllog_id TEXT UNIQUE ON CONFLICT REPLACE);";
		db.execSQL(sql);
		String sql2="CREATE TABLE call_refuse (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
		"content TEXT UNIQUE ON CONFLICT REPLACE,value TEXT," +
		"sortKey TEXT" + ");";
		db.execSQL(sql2);
		loadRefuseDefault(db);
	}
	private void loadRefuseDefault(SQLiteDatabase db) 
	{		
		SQLiteStatement stmt = null;
		
		try 
		{
		    // The statement's OR IGNORE overrides the column's REPLACE rule, so a repeated string
		    // in the array keeps its first row. Each item is stored with an empty value and its
		    // array index as sortKey, so the third item gets "2".
		    String sql = "INSERT OR IGNORE INTO call_refuse(content,value,sortKey)" + " VALUES(?,?,?);";
			stmt = db.compileStatement(sql);
			
			String[] array = resources.getStringArray(R.array.mms_refuse_array);
			for(int i = 0; i < array.length; i++) {
				loadRefuse(stmt, array[i], i);
			}
		}
		finally
		{
			if(stmt != null)
			{
				stmt.close();
			}
		}
	}
	private void loadSetting(SQLiteStatement stmt, String key, Object value) 
	{
		stmt.bindString(1, key);
		stmt.bindString(2, value.toString());
		stmt.execute();
	}	
	private void loadRefuse(SQLiteStatement stmt, String key, Object value) 
	{
		stmt.bindString(1, key);
		stmt.bindString(2, "");
		stmt.bindString(3, value.toString());		
		stmt.execute();
	}	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the step from 1 to 2 does anything: it drops the information table and adds calllog
		// if it is absent, leaving call_refuse untouched.
		if (oldVersion == 1 && newVersion == 2) {
			Log.d(TAG, "onUpgrade new database");
			db.execSQL("DROP TABLE IF EXISTS information");
			String sql="CREATE TABLE IF NOT EXISTS calllog (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"calllog_id TEXT UNIQUE ON CONFLICT REPLACE);";
			db.execSQL(sql);
		 }
	}
	
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Drops every table and rebuilds it, so all stored data is lost and the defaults are
		// seeded again.
		db.execSQL("DROP TABLE IF EXISTS information");
		db.execSQL("DROP TABLE IF EXISTS calllog");
		db.execSQL("DROP TABLE IF EXISTS call_refuse");
		onCreate(db);
	}
	
}
