/*
 * Each entry point matches the URI once and turns the match code into a table name, a selection
 * and selection arguments through getTable, getWhere and getWhereArgs, then runs against the
 * database from InfoDataBaseHelper. A URI that matches neither table makes getTable throw
 * IllegalArgumentException, so query, insert, delete and update fail on it, while getType returns
 * null instead. Cursors are registered on the table URI and every write that changed rows notifies
 * that same URI, so a change to any one row refreshes every open cursor of the table.
 */
package com.galtedex.coshipdialer.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

/**
 * Serves information.db (InfoDataBaseHelper): "calllog" marks the call log entries that were
 * free (network) calls by their call log id in calllog_id, and "call_refuse" holds the replies
 * offered when an incoming call is refused. Each table answers content://AUTHORITY/table and
 * content://AUTHORITY/table/#, the row's _id. Writes notify the table's URI.
 */
public class InformationProvider extends ContentProvider {
	private static final String TAG = "InformationProvider";

	public static final String AUTHORITY = "com.galtedex.coshipdialer.information";
	public static final String TABLE_CALLLOG = "calllog";
	public static final String TABLE_CALL_REFUSE = "call_refuse";

	public static final Uri CALLLOG_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_CALLLOG);
	public static final Uri CALL_REFUSE_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_CALL_REFUSE);

	/**
	 * Codes 0 and 1 name calllog and one of its rows, 2 and 3 call_refuse and one of its rows;
	 * getWhere and getWhereArgs tell a row URI from a table URI only by these values.
	 */
	private static final int CALLLOG = 0;
	private static final int CALLLOG_ID = 1;
	private static final int CALL_REFUSE = 2;
	private static final int CALL_REFUSE_ID = 3;

	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		sURIMatcher.addURI(AUTHORITY, TABLE_CALLLOG, CALLLOG);
		// The # pattern matches only a numeric last segment, so the id that getWhereArgs passes on
		// is digits.
		sURIMatcher.addURI(AUTHORITY, TABLE_CALLLOG + "/#", CALLLOG_ID);
		sURIMatcher.addURI(AUTHORITY, TABLE_CALL_REFUSE, CALL_REFUSE);
		sURIMatcher.addURI(AUTHORITY, TABLE_CALL_REFUSE + "/#", CALL_REFUSE_ID);
	}

	private InfoDataBaseHelper mInfoDataBaseHelper;

	@Override
	public boolean onCreate() {
		mInfoDataBaseHelper = new InfoDataBaseHelper(getContext());
		return true;
	}

	/**
	 * Both codes of a table give the same name; the -1 of a failed match falls to default and
	 * throws.
	 */
	private static String getTable(int nMatch, Uri uri) {
		switch (nMatch) {
		case CALLLOG:
		case CALLLOG_ID:
			return TABLE_CALLLOG;
		case CALL_REFUSE:
		case CALL_REFUSE_ID:
			return TABLE_CALL_REFUSE;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	/**
	 * Only called with a name that getTable returned, so any name other than calllog stands for
	 * call_refuse.
	 */
	private static Uri getTableUri(String strTable) {
		return TABLE_CALLLOG.equals(strTable) ? CALLLOG_URI : CALL_REFUSE_URI;
	}

	/**
	 * For a row URI, the row's _id is added in front of the selection as a parameter.
	 */
	private static String getWhere(int nMatch, String selection) {
		if (nMatch == CALLLOG_ID || nMatch == CALL_REFUSE_ID) {
			return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
		}
		return selection;
	}

	/**
	 * Example: calllog/42 with selection "number=?" and arguments {"555"} gives "_id=? AND
	 * (number=?)" with {"42", "555"}; the row id goes first because getWhere puts its placeholder
	 * first. A table URI passes the caller's arguments through untouched, null included.
	 */
	private static String[] getWhereArgs(int nMatch, Uri uri, String[] selectionArgs) {
		if (nMatch == CALLLOG_ID || nMatch == CALL_REFUSE_ID) {
			int nArgs = selectionArgs == null ? 0 : selectionArgs.length;
			String[] args = new String[nArgs + 1];
			args[0] = uri.getLastPathSegment();
			if (nArgs > 0) {
				System.arraycopy(selectionArgs, 0, args, 1, nArgs);
			}
			return args;
		}
		return selectionArgs;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		int nMatch = sURIMatcher.match(uri);
		String strTable = getTable(nMatch, uri);
		SQLiteDatabase db = mInfoDataBaseHelper.getReadableDatabase();
		Cursor cursor = db.query(strTable, projection, getWhere(nMatch, selection),
				getWhereArgs(nMatch, uri, selectionArgs), null, null, sortOrder);
		if (cursor != null) {
			cursor.setNotificationUri(getContext().getContentResolver(), getTableUri(strTable));
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		switch (sURIMatcher.match(uri)) {
		case CALLLOG:
			return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + TABLE_CALLLOG;
		case CALLLOG_ID:
			return "vnd.android.cursor.item/vnd." + AUTHORITY + "." + TABLE_CALLLOG;
		case CALL_REFUSE:
			return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + TABLE_CALL_REFUSE;
		case CALL_REFUSE_ID:
			return "vnd.android.cursor.item/vnd." + AUTHORITY + "." + TABLE_CALL_REFUSE;
		default:
			return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// A row URI inserts into its table as well; its id is not used, and the returned URI
		// carries the new row id instead.
		String strTable = getTable(sURIMatcher.match(uri), uri);
		SQLiteDatabase db = mInfoDataBaseHelper.getWritableDatabase();
		// Both tables replace a row holding the same calllog_id or content (ON CONFLICT REPLACE).
		long lRowId = db.insert(strTable, null, values);
		// SQLiteDatabase.insert reports a failed insert as -1, which becomes a null result and
		// sends no notification.
		if (lRowId < 0) {
			Log.w(TAG, "insert into " + strTable + " failed");
			return null;
		}
		Uri tableUri = getTableUri(strTable);
		getContext().getContentResolver().notifyChange(tableUri, null);
		return ContentUris.withAppendedId(tableUri, lRowId);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int nMatch = sURIMatcher.match(uri);
		String strTable = getTable(nMatch, uri);
		SQLiteDatabase db = mInfoDataBaseHelper.getWritableDatabase();
		String strWhere = getWhere(nMatch, selection);
		// A null selection would delete every row without counting them; "1" counts them.
		int nCount = db.delete(strTable, strWhere == null ? "1" : strWhere,
				getWhereArgs(nMatch, uri, selectionArgs));
		// Only a delete that removed rows notifies, so a selection matching nothing wakes no
		// observer; update follows the same rule.
		if (nCount > 0) {
			getContext().getContentResolver().notifyChange(getTableUri(strTable), null);
		}
		return nCount;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int nMatch = sURIMatcher.match(uri);
		String strTable = getTable(nMatch, uri);
		SQLiteDatabase db = mInfoDataBaseHelper.getWritableDatabase();
		int nCount = db.update(strTable, values, getWhere(nMatch, selection),
				getWhereArgs(nMatch, uri, selectionArgs));
		if (nCount > 0) {
			getContext().getContentResolver().notifyChange(getTableUri(strTable), null);
		}
		return nCount;
	}
}
