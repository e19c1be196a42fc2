/*
 * Every method passes a single ContentResolver call straight through, catching only
 * RuntimeException. Callers in this package test for null or -1 instead of catching; Recycler and
 * RetryScheduler, for example, return early on a null cursor.
 */
package com.galtedex.coshipdialer.mms.transaction;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

/**
 * Content resolver calls that do not throw on database or provider trouble: a failing call is
 * logged and answers null (or -1 for counts).
 */
public final class SqliteWrapper {
	private static final String TAG = "SqliteWrapper";

	private SqliteWrapper() {
	}

	/**
	 * Logs the stack trace under this class's tag.
	 */
	private static void report(Context context, Exception e, String what) {
		Log.e(TAG, "Catch an exception when " + what, e);
	}

	public static Cursor query(Context context, ContentResolver resolver, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		try {
			return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
		} catch (RuntimeException e) {
			// The URI in the message shows which provider call failed.
			report(context, e, "query " + uri);
			return null;
		}
	}

	public static int update(Context context, ContentResolver resolver, Uri uri, ContentValues values,
			String where, String[] selectionArgs) {
		try {
			return resolver.update(uri, values, where, selectionArgs);
		} catch (RuntimeException e) {
			report(context, e, "update " + uri);
			// -1 keeps a failure apart from an update that matched 0 rows.
			return -1;
		}
	}

	public static int delete(Context context, ContentResolver resolver, Uri uri, String where,
			String[] selectionArgs) {
		try {
			return resolver.delete(uri, where, selectionArgs);
		} catch (RuntimeException e) {
			report(context, e, "delete " + uri);
			// As with update, -1 is not a row count.
			return -1;
		}
	}

	public static Uri insert(Context context, ContentResolver resolver, Uri uri, ContentValues values) {
		try {
			return resolver.insert(uri, values);
		} catch (RuntimeException e) {
			report(context, e, "insert " + uri);
			return null;
		}
	}
}
