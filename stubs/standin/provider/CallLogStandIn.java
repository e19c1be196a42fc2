// Stand-in for Android's call log provider (authority call_log), which Robolectric doesn't have: a
// plain ContentProvider over an in-memory SQLite table of calls with the CallLog.Calls columns
// that the app reads and writes.
package standin.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.CallLog.Calls;

/**
 * URIs: content://call_log/calls (query, insert, update, delete) and content://call_log/calls/#
 * (query, update, delete), with projections, selections and sort orders as Android takes them
 * (Calls.DEFAULT_SORT_ORDER, "date DESC", when none is given). A call inserted without a date
 * gets now; "new" defaults to 1 and "is_read" to 0. Changes are notified on calls.
 */
public class CallLogStandIn extends ContentProvider {
    public static final String AUTHORITY = CallLog.AUTHORITY;

    /** Registers a new, empty stand-in for call_log with Robolectric's resolver. */
    public static CallLogStandIn register() {
        return StandInHost.register(CallLogStandIn.class, AUTHORITY);
    }

    private static final int CALLS = 1;
    private static final int CALLS_ID = 2;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(AUTHORITY, "calls", CALLS);
        MATCHER.addURI(AUTHORITY, "calls/#", CALLS_ID);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
                        + " duration INTEGER NOT NULL DEFAULT 0, type INTEGER, new INTEGER NOT NULL DEFAULT 1,"
                        + " is_read INTEGER NOT NULL DEFAULT 0, name TEXT, numbertype INTEGER, numberlabel TEXT,"
                        + " lookup_uri TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public void shutdown() {
        mHelper.close();
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
        case CALLS:
            return Calls.CONTENT_TYPE;
        case CALLS_ID:
            return Calls.CONTENT_ITEM_TYPE;
        default:
            return null;
        }
    }

    /** The selection narrowed to the call of a calls/# URI. */
    private static String where(Uri uri, String selection) {
        switch (MATCHER.match(uri)) {
        case CALLS:
            return selection;
        case CALLS_ID:
            return DatabaseUtils.concatenateWhere("_id=?", selection);
        default:
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (MATCHER.match(uri) == CALLS_ID) {
            return StandInHost.appendArgs(new String[] { uri.getLastPathSegment() }, selectionArgs);
        }
        return selectionArgs;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = mHelper.getReadableDatabase().query("calls", projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder != null ? sortOrder : Calls.DEFAULT_SORT_ORDER);
        cursor.setNotificationUri(getContext().getContentResolver(), Calls.CONTENT_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != CALLS) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        ContentValues row = new ContentValues(values);
        if (!row.containsKey(Calls.DATE)) {
            row.put(Calls.DATE, System.currentTimeMillis());
        }
        long id = mHelper.getWritableDatabase().insertOrThrow("calls", null, row);
        getContext().getContentResolver().notifyChange(Calls.CONTENT_URI, null);
        return ContentUris.withAppendedId(Calls.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update("calls", values, where(uri, selection),
                whereArgs(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(Calls.CONTENT_URI, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().delete("calls", where(uri, selection), whereArgs(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(Calls.CONTENT_URI, null);
        }
        return count;
    }
}
