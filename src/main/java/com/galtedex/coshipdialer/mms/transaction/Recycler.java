package com.galtedex.coshipdialer.mms.transaction;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

/**
 * Keeps each thread of the phone's message store to its newest messages: once a thread holds more
 * than the limit of MmsConfig, its oldest unlocked text messages are deleted.
 */
public class Recycler {
	private static final String TAG = "Recycler";

	private static final String[] SMS_MESSAGE_PROJECTION = new String[] { "_id", "thread_id", "date" };
	private static final int COLUMN_SMS_DATE = 2;

	private static Recycler sSmsRecycler;

	private Recycler() {
	}

	public static Recycler getSmsRecycler() {
		synchronized (Recycler.class) {
			if (sSmsRecycler == null) {
				sSmsRecycler = new Recycler();
			}
			return sSmsRecycler;
		}
	}

	public int getMessageLimit(Context context) {
		return MmsConfig.getDefaultSMSMessagesPerThread();
	}

	/**
	 * Deletes the thread's text messages older than its newest getMessageLimit ones. Locked
	 * messages are never deleted.
	 */
	public void deleteOldMessagesByThreadId(Context context, long threadId) {
		Log.v(TAG, "deleteOldMessagesByThreadId threadId: " + threadId);
		if (threadId <= 0) {
			return;
		}
		deleteMessagesForThread(context, threadId, getMessageLimit(context));
	}

	private void deleteMessagesForThread(Context context, long threadId, int keep) {
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = SqliteWrapper.query(context, cr,
				ContentUris.withAppendedId(Telephony.Sms.Conversations.CONTENT_URI, threadId),
				SMS_MESSAGE_PROJECTION, "locked=0", null, "date DESC");
		if (cursor == null) {
			Log.e(TAG, "deleteMessagesForThread got back null cursor");
			return;
		}
		try {
			int count = cursor.getCount();
			int numberToDelete = count - keep;
			Log.v(TAG, "deleteMessagesForThread keep: " + keep + " count: " + count + " numberToDelete: " + numberToDelete);
			if (numberToDelete <= 0) {
				return;
			}
			// The newest message that goes: it and every older unlocked one are deleted.
			cursor.moveToPosition(keep);
			long latestDate = cursor.getLong(COLUMN_SMS_DATE);
			int deleted = SqliteWrapper.delete(context, cr,
					ContentUris.withAppendedId(Telephony.Sms.Conversations.CONTENT_URI, threadId),
					"locked=0 AND date<=?", new String[] { String.valueOf(latestDate) });
			Log.v(TAG, "deleteMessagesForThread deleted: " + deleted);
		} finally {
			cursor.close();
		}
	}
}
