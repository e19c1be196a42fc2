/*
 * Serves phone-number records from the "titles" table of an SQLite database that ships as an app
 * asset. onCreate builds the NumDatabaseHelper and then copies the asset into the app's databases
 * folder, but only when no file is already there. Queries, updates and inserts all go through that
 * helper. A query takes its selection as a bare column name, checked against colName, and matches
 * it to the first selection argument. delete and getType do nothing.
 */
package com.galtedex.coshipdialer.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class NumProvider extends ContentProvider {

	String TAG = "NumProvider";
	public static  final String name = "numberown.db";
	public static final String newName = "numberown.db";
	public static final String subFolder = "databases";//The folder you want to save it to
	public static final Uri NUMBEROWN_URI = Uri.parse("content://com.galtedex.coshipdialer");
	public static final String NUM_NUMBER = "number";
	public static final String NUM_PROVINCE = "Province";
	public static final String NUM_CITY = "city";
	public static final String NUM_TYPE = "type";
	public static final String NUM_AREACODE = "areacode";
	public static final String NUM_POSTCODE = "postcode";
	/**
	 * Columns returned by every query, and the only names columnFor accepts as a selection.
	 */
	public static final String[] colName = new String[]{NUM_NUMBER, 
        											  NUM_PROVINCE,
        											  NUM_CITY,
        											  NUM_TYPE, 
        											  NUM_AREACODE,
        											  NUM_POSTCODE
        											};

	Context mContext;
	 NumDatabaseHelper numDatabaseHelper;
	@Override
	public boolean onCreate() {
		Log.d(TAG, " onCreate");
		mContext = getContext();
	    numDatabaseHelper = new NumDatabaseHelper(getContext());
	    
	    // onCreate reports success even when this copy fails, because installResource catches and
	    // logs its own errors.
	    installResource(name, subFolder, newName);
	    
		return true;
	}


	
	
	
	
	@Override
	public Cursor query(Uri uri, String[] projection, 
			String selection, String[] selectionArgs, String sortOrder) {


		// The sort order and projection passed in are ignored; rows always come back with the
		// colName columns in table order.
		SQLiteDatabase numberOwnDatabase=numDatabaseHelper.getReadableDatabase();
		// The selection holds only the column name to match against
		return numberOwnDatabase.query("titles", NumProvider.colName,
		columnFor(selection)+"=?", selectionArgs, null, null, null);
	}

	/**
	 * Matches case-insensitively and returns the canonical spelling, so "NUMBER" becomes "number"
	 * and the clause is "number=?". A null or unknown name matches nothing and throws
	 * IllegalArgumentException before any SQL runs.
	 */
	private static String columnFor(String selection) {
		for (String column : colName) {
			if (column.equalsIgnoreCase(selection)) {
				return column;
			}
		}
		throw new IllegalArgumentException("Unknown column: " + selection);
	}

	@Override
	public String getType(Uri uri) {
		
		// Returns null for every uri, so no MIME type is advertised.
		return null;
	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Removes nothing and always reports 0 rows.
		return 0;
	}
	
	/**
	 * The target sits beside the files dir rather than inside it: for a files dir of <app>/files
	 * the file is <app>/databases/numberown.db.
	 */
	private void installResource(String name, String subFolder, String newName) {
		
		Log.d("NumProvider", "installResource");
		
		String path = mContext.getFilesDir().getParent() + '/' + subFolder + '/' + newName;
		
		Log.d("NumProvider", " path:"+ path);
		
		
		final File res = new File(mContext.getFilesDir().getParent() + '/' + subFolder + '/' + newName);
		final File res1 = new File(mContext.getFilesDir().getParent() + '/' + subFolder);
		
		Log.d("NumProvider", "res Path:"+res);
		
		// An existing file is never overwritten, so a newer asset is not copied over an earlier
		// copy.
		if (res.exists()) {
			Log.d("NumProvider", "numberown.db" + " is already exist");
			return;
		}

		InputStream is = null;
		FileOutputStream out = null;
		try {
			is = mContext.getAssets().open(name);
			
			Log.d("NumProvider", " IS:"+ mContext.getAssets());
			
			int count = -1;
			// read returns -1 at end of stream, which ends the loop below.
			byte[] buf = new byte[2097152]; // 1024*1024*2

			// mkdir creates only the last folder, and its result is not checked; createNewFile or
			// the stream would then fail and fall into the catch.
			res1.mkdir();
			res.createNewFile();
			out = new FileOutputStream(res);

			/* Write the res-file... */
			count = is.read(buf);
			
			while (count > 0) {
				out.write(buf, 0, count);
				count = is.read(buf);
			}

			is.close();
			out.close();
		} catch (Exception ex) {
			Log.d("NumProvider", "..Exception:"+ex);
			ex.printStackTrace();
			// Remove a partial copy so the next start copies the asset again.
			res.delete();
		} finally {
			try {
				if (is != null) is.close();
			} catch (IOException e) {
				Log.d("NumProvider", "..Exception:"+e);
			}
			try {
				if (out != null) out.close();
			} catch (IOException e) {
				Log.d("NumProvider", "..Exception:"+e);
			}
		}
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		
		SQLiteDatabase ownDB=numDatabaseHelper.getWritableDatabase();
		
		// Unlike query, the selection here goes to SQLite as a raw WHERE clause.
		int count =ownDB.update("titles", values, selection, selectionArgs);
		
        return count;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		
		
		SQLiteDatabase numberOwnDatabase=numDatabaseHelper.getWritableDatabase();
		long rowID = numberOwnDatabase.insert("titles", null, values);
		// insert returns -1 on failure, so only a real row id yields a uri, which is the incoming
		// uri with the id appended.
		if (rowID > 0) {
			Uri mUri=ContentUris.withAppendedId(uri, rowID);
			return mUri;
		}
		return null;
	}
}
