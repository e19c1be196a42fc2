/*
 * Trims a message thread to its newest 1500 entries. deleteOldMessagesByThreadId checks the
 * auto-delete flag, which is the constant true, and takes the fixed limit, then calls
 * deleteMessagesForThread. That method reads the thread newest first, finds the date of the oldest
 * message that will be kept, and deletes every message with an earlier date. The singleton holds
 * no state, and the Context arguments do not affect the limit or the flag.
 */
package com.galtedex.coshipdialer.group.mms;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.galtedex.coshipdialer.mms.db.QThread;
import com.galtedex.coshipdialer.mms.transaction.SqliteWrapper;

public class GroupRecycler {
    private static final String TAG = GroupRecycler.class.getSimpleName();

    private static final boolean LOCAL_DEBUG = true;

    private static final boolean isautodel = true;

    private static final int msglimit = 1500;

    private static GroupRecycler ins = new GroupRecycler();

    private GroupRecycler() {

    }

    public static GroupRecycler getInstance() {

        return ins;

    }

    public int getMessageLimit(Context context) {

        return msglimit;

    }

    public static boolean isAutoDeleteEnabled(Context context) {

        return isautodel;

    }

    private static final String[] MESSAGE_PROJECTION = new String[] {
            "_id", "thread_id", "date", "date_sent" };


    private static final int COL_DATE = 2;

    private static final int COL_DATESENT = 3;


    /**
     * Example: 1600 messages and keep 1500 give 100 to delete; the cursor stops on index 1499, and
     * rows dated before that row are removed. Rows sharing its date all stay, so more than keep
     * can remain.
     */
    protected void deleteMessagesForThread(Context context, long thread_id, int keep) {
        Log.v(TAG, "===== deleteMessagesForThread");
        ContentResolver cr = context.getContentResolver();


        Cursor cursor = null;
        try {
            cursor = SqliteWrapper.query(context, cr, ContentUris.withAppendedId(QThread.CONTENT_URI_FORMESS, thread_id), MESSAGE_PROJECTION, null, null, "date DESC");
            if (cursor == null) {
                Log.e(TAG, "SMS: deleteMessagesForThread got back null cursor");
                return;
            }


            int count = cursor.getCount();
            int numberToDelete = count - keep;

            Log.v(TAG, "SMS: deleteMessagesForThread keep: " + keep + " count: " + count + " numberToDelete: " + numberToDelete);

            if (numberToDelete <= 0) {
                return;
            }


            cursor.move(-1);
            // moveToFirst alone fixes the position at row 0, whatever move(-1) did before it.
            cursor.moveToFirst();

            // Move to the oldest message that is still kept
            cursor.move(keep - 1);


            {

                long latestDate = cursor.getLong(COL_DATE);
                // The strict less-than keeps the reference row itself; the count comes from the
                // provider.
                long cntDeleted = SqliteWrapper.delete(context, cr, ContentUris.withAppendedId(QThread.CONTENT_URI_FORMESS, thread_id), " date<" + latestDate, null);
                Log.v(TAG, "SMS: deleteMessagesForThread cntDeleted: " + cntDeleted);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    public void deleteOldMessagesByThreadId(Context context, long thread_id) {
        Log.v(TAG, "Recycler.deleteOldMessagesByThreadId this: " + this + " threadId: " + thread_id);

        if (!isAutoDeleteEnabled(context)) {
            Log.d(TAG, "====del ignore");
            return;
        }


        int keep = getMessageLimit(context);
        deleteMessagesForThread(context, thread_id, keep);
    }

}
