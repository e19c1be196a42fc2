/*
 * Gives direct access to the same "titles" table, without going through the provider. open must
 * run before any other call because it sets sqliteDatabase, and close releases it. getTitle
 * returns a cursor already placed on its first row.
 */
package com.galtedex.coshipdialer.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

public class NumberownAdapter {

	String TAG = "NumberownAdapter";
	private SQLiteDatabase sqliteDatabase;
	private NumDatabaseHelper databaseHelper;
	private Context context;
	/**
	 * Same column list and order as NumProvider.colName.
	 */
	public static final String[] colName = new String[] { "number", "Province",
			"city", "type", "areacode", "postcode" };

	public NumberownAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Opens the database for writing, falling back to read-only access if
	 * it cannot be opened writable.
	 */
	public void open() {
		databaseHelper = new NumDatabaseHelper(context);
		try {
			sqliteDatabase = databaseHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			sqliteDatabase = databaseHelper.getReadableDatabase();
		}
	}


	/**
	 * Returns the new row id, or -1 if SQLite rejects the insert.
	 */
	public long insertitem(String number, String province, String city, String type, String areacode, String postcode) {

		ContentValues initialValues = new ContentValues();
		initialValues.put("number", number);
		initialValues.put("Province", province);
		initialValues.put("city", city);
		initialValues.put("type", type);
		initialValues.put("areacode", areacode);
		initialValues.put("postcode", postcode);
		
		return sqliteDatabase.insert("titles", null, initialValues);
	}

	public Cursor getAllTitles() {
		return sqliteDatabase.query("titles", new String[] { "number",
					"Province", "city", "type", "areacode", "postcode" }, null, null, null, null, null);
	}

	/**
	 * Exact, distinct match on number. String.valueOf turns a null num into the text "null". With
	 * no match, moveToFirst returns false and the cursor is empty, so callers should check
	 * getCount before reading.
	 */
	public Cursor getTitle(String num) throws SQLException {
		Cursor mCursor =
			sqliteDatabase.query(true, "titles", new String[] { "number",
					"Province", "city", "type", "areacode", "postcode" }, "number=?",
					new String[] { String.valueOf(num) },
					null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public void close() {

		Log.d(TAG, "....close...");
		// Throws NullPointerException if open was never called.
		sqliteDatabase.close();
	}
}
