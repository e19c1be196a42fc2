package com.galtedex.coshipdialer.dialer;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CallLog.Calls;

import java.lang.ref.WeakReference;

/**
 * Reads and updates the call log off the main thread. Results come back to the listener on the
 * thread that made this handler (the main thread for the dialer page).
 */
public class CallLogQueryHandler extends AsyncQueryHandler {
    /** Asks fetchCalls for calls of every type. */
    public static final int CALL_TYPE_ALL = -1;

    private static final int QUERY_CALLS_TOKEN = 51;
    private static final int UPDATE_MARK_NEW_AS_OLD_TOKEN = 52;
    private static final int UPDATE_MARK_MISSED_AS_READ_TOKEN = 53;

    /** Told when the calls asked for by fetchCalls have been read. */
    public interface Listener {
        /** Voicemail status is not read by this handler. */
        void onVoicemailStatusFetched(Cursor statusCursor);

        /** The calls, newest first; the listener owns the cursor. */
        void onCallsFetched(Cursor combinedCursor);
    }

    private final WeakReference<Listener> mListener;

    public CallLogQueryHandler(ContentResolver contentResolver, Listener listener) {
        super(contentResolver);
        mListener = new WeakReference<Listener>(listener);
    }

    /**
     * Reads the calls of one CallLog.Calls type, or of all types for -1, newest first. A fetch
     * still running is dropped, so only the latest one is delivered.
     */
    public void fetchCalls(int callType) {
        cancelOperation(QUERY_CALLS_TOKEN);
        String selection = null;
        String[] selectionArgs = null;
        if (callType > CALL_TYPE_ALL) {
            selection = Calls.TYPE + " = ?";
            selectionArgs = new String[] { Integer.toString(callType) };
        }
        startQuery(QUERY_CALLS_TOKEN, null, Calls.CONTENT_URI, CallLogQuery._PROJECTION,
                selection, selectionArgs, Calls.DEFAULT_SORT_ORDER);
    }

    /** Clears the new flag of the calls with this number. */
    public void markNewCallToOld(String number) {
        if (number == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(Calls.NEW, 0);
        startUpdate(UPDATE_MARK_NEW_AS_OLD_TOKEN, null, Calls.CONTENT_URI, values,
                Calls.NUMBER + " = ? AND " + Calls.NEW + " = ?", new String[] { number, "1" });
    }

    /** Marks every unread missed call as read. */
    public void markMissedCallsAsRead() {
        ContentValues values = new ContentValues();
        values.put(Calls.IS_READ, 1);
        startUpdate(UPDATE_MARK_MISSED_AS_READ_TOKEN, null, Calls.CONTENT_URI, values,
                Calls.IS_READ + " = ? AND " + Calls.TYPE + " = ?",
                new String[] { "0", Integer.toString(Calls.MISSED_TYPE) });
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        if (token != QUERY_CALLS_TOKEN) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        final Listener listener = mListener.get();
        if (listener != null) {
            listener.onCallsFetched(cursor);
        } else if (cursor != null) {
            cursor.close();
        }
    }
}
