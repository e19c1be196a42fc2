package com.galtedex.coshipdialer.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

/**
 * Serves the tables of the DialerDatabase contract. Each table answers content://AUTHORITY/table
 * and content://AUTHORITY/table/ID, where ID is matched against _id (a phone number in the three
 * contact tables, an account in accountcontactinfo). Writes notify the table's URI unless the URI
 * carries notify=false.
 */
public class DialerDatabaseProvider extends ContentProvider {
	private static final String TAG = "DialerDatabaseProvider";

	public static final String AUTHORITY = "com.galtedex.coshipdialer.provider.DialerDatabase";
	private static final String PARAMETER_NOTIFY = "notify";

	// Table n matches code 2n, one of its rows code 2n+1.
	private static final String[] TABLES = new String[] {
		DialerDatabaseHelper.TABLE_SIMCONTACT,
		DialerDatabaseHelper.TABLE_ACCOUNTCONTACT,
		DialerDatabaseHelper.TABLE_TEMPCONTACT,
		DialerDatabaseHelper.TABLE_ACCOUNTINFO,
		DialerDatabaseHelper.TABLE_ACCOUNTCONTACTINFO,
		DialerDatabaseHelper.TABLE_DIGITCONTACTINFO,
		DialerDatabaseHelper.TABLE_DIGITPHONENUMBER
	};

	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		for (int i = 0; i < TABLES.length; i++) {
			sURIMatcher.addURI(AUTHORITY, TABLES[i], i * 2);
			sURIMatcher.addURI(AUTHORITY, TABLES[i] + "/*", i * 2 + 1);
		}
	}

	private DialerDatabaseHelper mDatabaseHelper;

	@Override
	public boolean onCreate() {
		mDatabaseHelper = new DialerDatabaseHelper(getContext());
		return true;
	}

	/**
	 * The table and row a URI names; the row's _id is added to the selection as a parameter.
	 */
	private static class SqlArguments {
		public final String table;
		public final String where;
		public final String[] args;

		SqlArguments(Uri uri, String where, String[] args) {
			int nMatch = sURIMatcher.match(uri);
			if (nMatch < 0) {
				throw new IllegalArgumentException("Unknown URI: " + uri);
			}
			this.table = TABLES[nMatch / 2];
			if (nMatch % 2 == 0) {
				this.where = where;
				this.args = args;
			} else {
				this.where = TextUtils.isEmpty(where) ? "_id=?" : "_id=? AND (" + where + ")";
				int nArgs = args == null ? 0 : args.length;
				String[] newArgs = new String[nArgs + 1];
				newArgs[0] = uri.getLastPathSegment();
				if (nArgs > 0) {
					System.arraycopy(args, 0, newArgs, 1, nArgs);
				}
				this.args = newArgs;
			}
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SqlArguments sqlArguments = new SqlArguments(uri, selection, selectionArgs);
		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
		Cursor cursor = db.query(sqlArguments.table, projection, sqlArguments.where,
				sqlArguments.args, null, null, sortOrder);
		if (cursor != null) {
			cursor.setNotificationUri(getContext().getContentResolver(), tableUri(sqlArguments.table));
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		int nMatch = sURIMatcher.match(uri);
		if (nMatch < 0) {
			return null;
		}
		String strTable = TABLES[nMatch / 2];
		if (nMatch % 2 == 0) {
			return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + strTable;
		}
		return "vnd.android.cursor.item/vnd." + AUTHORITY + "." + strTable;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SqlArguments sqlArguments = new SqlArguments(uri, null, null);
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		long lRowId = db.insert(sqlArguments.table, null, values);
		if (lRowId < 0) {
			Log.w(TAG, "insert into " + sqlArguments.table + " failed");
			return null;
		}
		sendNotify(uri, sqlArguments.table);
		// The contact tables are keyed by the phone number given in _id, not by the row id.
		String strId = values != null && values.containsKey("_id") ? values.getAsString("_id") : String.valueOf(lRowId);
		return tableUri(sqlArguments.table).buildUpon().appendPath(strId).build();
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		SqlArguments sqlArguments = new SqlArguments(uri, null, null);
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		int nCount = 0;
		db.beginTransaction();
		try {
			for (int i = 0; i < values.length; i++) {
				if (db.insert(sqlArguments.table, null, values[i]) >= 0) {
					nCount++;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (nCount > 0) {
			sendNotify(uri, sqlArguments.table);
		}
		return nCount;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SqlArguments sqlArguments = new SqlArguments(uri, selection, selectionArgs);
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		// A null selection would delete every row without counting them; "1" counts them.
		int nCount = db.delete(sqlArguments.table,
				sqlArguments.where == null ? "1" : sqlArguments.where, sqlArguments.args);
		if (nCount > 0) {
			sendNotify(uri, sqlArguments.table);
		}
		return nCount;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SqlArguments sqlArguments = new SqlArguments(uri, selection, selectionArgs);
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		int nCount = db.update(sqlArguments.table, values, sqlArguments.where, sqlArguments.args);
		if (nCount > 0) {
			sendNotify(uri, sqlArguments.table);
		}
		return nCount;
	}

	private static Uri tableUri(String strTable) {
		return Uri.parse("content://" + AUTHORITY + "/" + strTable);
	}

	/**
	 * Notifies observers of the table the URI names, unless the URI says notify=false.
	 */
	private void sendNotify(Uri uri, String strTable) {
		String strNotify = uri.getQueryParameter(PARAMETER_NOTIFY);
		if (strNotify == null || "true".equals(strNotify)) {
			getContext().getContentResolver().notifyChange(tableUri(strTable), null);
		}
	}
}
