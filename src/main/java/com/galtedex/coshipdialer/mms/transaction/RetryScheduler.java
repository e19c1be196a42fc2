package com.galtedex.coshipdialer.mms.transaction;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.galtedex.coshipdialer.mms.SimId;
import com.galtedex.coshipdialer.mms.pdu.PduPersister;

/**
 * Retries failed MMS transactions. A failure moves the message's row in the store's retry queue
 * to a later due time (waiting longer each time) or, after the last try, marks it failed for
 * good. The alarm wakes TransactionService when the earliest retry is due.
 */
public class RetryScheduler {
	private static final String TAG = "RetryScheduler";

	/** Waits before each retry, in milliseconds. */
	private static final long[] RETRY_DELAYS = { 60 * 1000L, 5 * 60 * 1000L, 10 * 60 * 1000L, 30 * 60 * 1000L,
			60 * 60 * 1000L };

	private RetryScheduler() {
	}

	/**
	 * Records one more failed try of the message's transaction.
	 *
	 * @return true when another try is scheduled, false when it has failed for good
	 */
	public static boolean scheduleRetry(Context context, Uri msgUri, SimId simId) {
		long msgId = ContentUris.parseId(msgUri);
		Uri uri = Telephony.MmsSms.PendingMessages.CONTENT_URI.buildUpon().appendQueryParameter("protocol", "mms")
				.appendQueryParameter("message", String.valueOf(msgId)).build();
		Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(), uri, null, null, null, null);
		if (cursor == null) {
			return false;
		}
		boolean retry = false;
		try {
			if (cursor.getCount() == 1 && cursor.moveToFirst()) {
				int retryIndex = cursor.getInt(cursor.getColumnIndexOrThrow(Telephony.MmsSms.PendingMessages.RETRY_INDEX)) + 1;
				long id = cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.MmsSms.PendingMessages._ID));
				ContentValues values = new ContentValues(4);
				long now = System.currentTimeMillis();
				values.put(Telephony.MmsSms.PendingMessages.LAST_TRY, now);
				if (retryIndex <= RETRY_DELAYS.length) {
					values.put(Telephony.MmsSms.PendingMessages.RETRY_INDEX, retryIndex);
					values.put(Telephony.MmsSms.PendingMessages.DUE_TIME, now + RETRY_DELAYS[retryIndex - 1]);
					values.put(Telephony.MmsSms.PendingMessages.ERROR_TYPE, Telephony.MmsSms.ERR_TYPE_MMS_PROTO_TRANSIENT);
					retry = true;
				} else {
					values.put(Telephony.MmsSms.PendingMessages.ERROR_TYPE, Telephony.MmsSms.ERR_TYPE_GENERIC_PERMANENT);
				}
				SqliteWrapper.update(context, context.getContentResolver(), Telephony.MmsSms.PendingMessages.CONTENT_URI,
						values, Telephony.MmsSms.PendingMessages._ID + "=?", new String[] { String.valueOf(id) });
				Log.v(TAG, "scheduleRetry: " + msgUri + " retryIndex=" + retryIndex + " retry=" + retry);
			}
		} finally {
			cursor.close();
		}
		setRetryAlarm(simId, context);
		return retry;
	}

	/**
	 * Sets the alarm for the earliest retry of the SIM's queue, when there is one.
	 */
	public static void setRetryAlarm(SimId simId, Context context) {
		Cursor cursor = PduPersister.getPduPersister(context).getPendingMessages(simId, Long.MAX_VALUE);
		if (cursor == null) {
			return;
		}
		try {
			if (!cursor.moveToFirst()) {
				return;
			}
			long retryAt = cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.MmsSms.PendingMessages.DUE_TIME));
			Intent service = new Intent(TransactionService.ACTION_ONALARM, null, context, TransactionService.class);
			service.putExtra("simId", simId);
			int flags = PendingIntent.FLAG_UPDATE_CURRENT;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				flags |= PendingIntent.FLAG_IMMUTABLE;
			}
			int requestCode = simId == null ? 0 : simId.ordinal();
			PendingIntent operation = PendingIntent.getService(context, requestCode, service, flags);
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			am.set(AlarmManager.RTC, retryAt, operation);
			Log.v(TAG, "Next retry of " + simId + " is scheduled at " + (retryAt - System.currentTimeMillis()) + "ms from now");
		} finally {
			cursor.close();
		}
	}
}
