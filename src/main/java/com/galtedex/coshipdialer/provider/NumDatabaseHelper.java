/*
 * Opens an SQLite database with one table, titles, that maps a number to province, city, type,
 * area code and postcode, all stored as text.
 */
package com.galtedex.coshipdialer.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NumDatabaseHelper extends SQLiteOpenHelper {

	public static final String DATABASE_TABLE = "titles";
	public static final String NUM_NUMBER = "number";
	public static final String NUM_PROVINCE = "Province";
	public static final String NUM_CITY = "city";
	public static final String NUM_TYPE = "type";
	public static final String NUM_AREACODE = "areacode";
	public static final String NUM_POSTCODE = "postcode";

	/**
	 * number is the primary key, so each number has one row.
	 */
	private static final String DATABASE_CREATE = "create table " + DATABASE_TABLE + " ("
			+ NUM_NUMBER + " TEXT primary key , " 
			+ NUM_PROVINCE + " TEXT, " 
			+ NUM_CITY + " TEXT, " 
			+ NUM_TYPE + "  TEXT, " 
			+ NUM_AREACODE + "  TEXT , " 
			+ NUM_POSTCODE+ " TEXT );"; 
	
	private static final String DATABASE_NAME = "numberown.db";
	private static final int DATABASE_VERSION = 1;

	public NumDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
	}

	/**
	 * Runs the same CREATE TABLE statement as onCreate on the given database; it adds no rows.
	 */
	public void insert(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table and recreates it empty.
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
		onCreate(db);
	}
	
}
