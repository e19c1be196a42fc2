package com.galtedex.coshipdialer.mms.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MessDatabaseHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "mess.db";
	public static final String TABLE_PHRASE = "mess_phrase";

	public static final String _ID = "_id";
	public static final String PTEXT = "ptext";
	public static final String CATE = "cate";
	

	/**
	 * Raising this runs onUpgrade, which discards every saved phrase.
	 */
	private static final int DATABASE_VERSION = 1;
	// Database creation sql statement
	private static final String PHRASE_CREATE = "create table "
			+ TABLE_PHRASE
			+ " ("
			+ _ID
			+ "  INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ PTEXT
			+ " TEXT, "
			+ CATE + " integer )";

	private static final String TAG = MessDatabaseHelper.class.getSimpleName();

	public MessDatabaseHelper(Context context) {
		super(context, MessDatabaseHelper.DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Method is called during creation of the database
	@Override
	public void onCreate(SQLiteDatabase database) {
		// AUTOINCREMENT keeps the ids of deleted phrases from being reused.
		database.execSQL(PHRASE_CREATE);
	}

	// Method is called during an upgrade of the database,
	// e.g. if you increase the database version
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion,
			int currentVersion) {

		Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
				+ currentVersion + ".");
		// Existing rows are dropped, not migrated. The table is recreated empty.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_PHRASE);
		onCreate(database);
	}
}
