/*
 * sendMessage splits the text into parts once and reuses them for every recipient. For each
 * recipient it resolves a thread, inserts an outbox row and hands the parts to the radio with one
 * sent PendingIntent per part. Each intent carries the row's URI and whether it is the last part.
 * A single static SentReceiver, registered lazily on the application context, turns the radio's
 * reports into row updates. markFailed both updates the row and posts the failure notice.
 * resendStored puts an existing row back through the same sendParts path.
 */
package com.galtedex.coshipdialer.mms.transaction;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;

import com.gallavio.android.NotificationUtil;

import java.util.ArrayList;

/**
 * Sends a text through the SIM: each recipient's copy is written to the SMS outbox and handed to
 * SmsManager in parts. When the radio reports the last part sent the copy moves to the sent box;
 * a failed part marks it failed and posts the send-failed notice.
 */
public class SmsMessageSender implements MessageSender {
	private static final String TAG = "SmsMessageSender";

	/**
	 * The receiver's filter matches this action only with content-scheme data, which every
	 * per-part intent carries.
	 */
	static final String ACTION_SMS_SENT = "com.galtedex.coshipdialer.mms.transaction.SMS_SENT";
	private static final String EXTRA_LAST_PART = "last_part";

	/**
	 * Shared by all senders and set at most once under the class lock.
	 */
	private static SentReceiver sSentReceiver;

	protected final Context mContext;
	/**
	 * Kept equal to the length of mDests by the constructor and setRecipients.
	 */
	protected int mNumberOfDests;
	private String[] mDests;
	protected final String mMessageText;
	protected final long mThreadId;
	protected long mTimestamp;

	public SmsMessageSender(Context context, String[] dests, String msgText, long threadId) {
		mContext = context;
		mMessageText = msgText;
		if (dests != null) {
			mNumberOfDests = dests.length;
			mDests = new String[mNumberOfDests];
			// Copied so that later changes to the caller's array do not alter the recipients.
			System.arraycopy(dests, 0, mDests, 0, mNumberOfDests);
		} else {
			mNumberOfDests = 0;
			mDests = null;
		}
		// Taken once, so every recipient's copy gets the same date.
		mTimestamp = System.currentTimeMillis();
		mThreadId = threadId;
	}

	@Override
	public boolean sendMessage(long token) throws MmsException {
		// Zero recipients also follows from setRecipients with null or an empty string, since
		// splitting "" yields no entries.
		if (mMessageText == null || mNumberOfDests == 0) {
			throw new MmsException("Null message body or no destination.");
		}
		// Registered before any part is handed over, so no report arrives without a receiver.
		ensureSentReceiver(mContext);
		SmsManager smsManager = SmsManager.getDefault();
		ArrayList<String> parts = smsManager.divideMessage(mMessageText);
		boolean queued = false;
		for (int i = 0; i < mNumberOfDests; i++) {
			String address = mDests[i].trim();
			// Blank entries are skipped; for example, "123;;456" sends to two numbers.
			if (TextUtils.isEmpty(address)) {
				continue;
			}
			address = Conversation.verifySingleRecipient(mContext, mThreadId, address);
			// With no thread given (0 or less), each recipient gets its own thread.
			long threadId = mThreadId > 0 ? mThreadId : Conversation.getOrCreateThreadId(mContext, address);
			Uri messageUri = addToOutbox(address, threadId);
			// A failed insert skips only this recipient; the others still go.
			if (messageUri == null) {
				Log.e(TAG, "sendMessage: can't store the message to " + address);
				continue;
			}
			queued = true;
			send(smsManager, address, parts, messageUri);
			// Trims this recipient's thread after each stored copy.
			Recycler.getSmsRecycler().deleteOldMessagesByThreadId(mContext, threadId);
		}
		// True once any copy was stored and handed over, even if the radio later reports a
		// failure.
		return queued;
	}

	/**
	 * Replaces the recipients given when the sender was made.
	 */
	@Override
	public void setRecipients(String semiSepRecipients) {
		// Null counts as an empty list.
		mDests = TextUtils.split(semiSepRecipients == null ? "" : semiSepRecipients, ";");
		mNumberOfDests = mDests.length;
	}

	private Uri addToOutbox(String address, long threadId) {
		ContentValues values = new ContentValues(8);
		values.put(Telephony.Sms.ADDRESS, address);
		values.put(Telephony.Sms.DATE, mTimestamp);
		values.put(Telephony.Sms.READ, 1);
		values.put(Telephony.Sms.SEEN, 1);
		values.put(Telephony.Sms.BODY, mMessageText);
		values.put(Telephony.Sms.STATUS, Telephony.Sms.STATUS_NONE);
		// A non-positive thread id is left out of the row.
		if (threadId > 0) {
			values.put(Telephony.Sms.THREAD_ID, threadId);
		}
		// Null when the insert fails.
		return SqliteWrapper.insert(mContext, mContext.getContentResolver(), Telephony.Sms.Outbox.CONTENT_URI, values);
	}

	private void send(SmsManager smsManager, String address, ArrayList<String> parts, Uri messageUri) {
		sendParts(mContext, smsManager, address, parts, messageUri);
	}

	/**
	 * Hands a message already stored in the phone's message store (again) to the radio, moving
	 * it to the outbox first. Used to resend a failed text.
	 */
	static void resendStored(Context context, Uri messageUri, String address, String body) {
		ensureSentReceiver(context);
		ContentValues values = new ContentValues(2);
		values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_OUTBOX);
		values.put(Telephony.Sms.ERROR_CODE, 0);
		SqliteWrapper.update(context, context.getContentResolver(), messageUri, values, null, null);
		SmsManager smsManager = SmsManager.getDefault();
		sendParts(context, smsManager, address, smsManager.divideMessage(body), messageUri);
	}

	/**
	 * The request code differs per part because the parts' intents share action, data and package.
	 * With one shared code, FLAG_UPDATE_CURRENT would make them one PendingIntent whose last_part
	 * extra is overwritten. For example, message id 7 with three parts gets codes 217, 218 and
	 * 219, and only 219 carries last_part true.
	 */
	private static void sendParts(Context context, SmsManager smsManager, String address, ArrayList<String> parts,
			Uri messageUri) {
		int count = parts.size();
		ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(count);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		long msgId = ContentUris.parseId(messageUri);
		for (int i = 0; i < count; i++) {
			Intent intent = new Intent(ACTION_SMS_SENT, messageUri);
			// Limits the broadcast to this app.
			intent.setPackage(context.getPackageName());
			intent.putExtra(EXTRA_LAST_PART, i == count - 1);
			sentIntents.add(PendingIntent.getBroadcast(context, (int) (msgId * 31 + i), intent, flags));
		}
		try {
			if (count > 1) {
				smsManager.sendMultipartTextMessage(address, null, parts, sentIntents, null);
			} else {
				smsManager.sendTextMessage(address, null, parts.get(0), sentIntents.get(0), null);
			}
		} catch (RuntimeException e) {
			Log.e(TAG, "send: SmsManager refused the message to " + address + ", e=" + e);
			markFailed(context, messageUri, -1);
		}
	}

	/**
	 * The receiver of the radio's sent reports lives with the app's process.
	 */
	private static synchronized void ensureSentReceiver(Context context) {
		if (sSentReceiver != null) {
			return;
		}
		Context app = context.getApplicationContext();
		sSentReceiver = new SentReceiver();
		IntentFilter filter = new IntentFilter(ACTION_SMS_SENT);
		// Intents carrying data match a filter only when it names their scheme.
		filter.addDataScheme("content");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From Android 13, other apps cannot send to this receiver.
			app.registerReceiver(sSentReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			app.registerReceiver(sSentReceiver, filter);
		}
	}

	/**
	 * The row is updated first and then read back for the notice. If the query fails or the row is
	 * gone, the notice is skipped but the failed state stays. The projection order matches the
	 * indexes read below.
	 */
	static void markFailed(Context context, Uri messageUri, int errorCode) {
		ContentValues values = new ContentValues(2);
		values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_FAILED);
		values.put(Telephony.Sms.ERROR_CODE, errorCode);
		SqliteWrapper.update(context, context.getContentResolver(), messageUri, values, null, null);

		Cursor c = SqliteWrapper.query(context, context.getContentResolver(), messageUri,
				new String[] { "address", "body", "thread_id", "date" }, null, null, null);
		if (c == null) {
			return;
		}
		try {
			if (c.moveToFirst()) {
				MessagingNotification.NotificationInfo info = MessagingNotification.getNewMessageNotificationInfo(
						context, c.getString(0), c.getString(1), c.getLong(2), c.getLong(3));
				NotificationUtil.showMessageFailFication(context, info);
			}
		} finally {
			c.close();
		}
	}

	private static class SentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Uri messageUri = intent.getData();
			if (messageUri == null) {
				return;
			}
			// The result code is the radio's answer for this one part.
			int result = getResultCode();
			Log.i(TAG, "sent report for " + messageUri + ", result=" + result);
			// Any failed part marks the whole copy failed. A later part's OK report cannot undo
			// this, because of the condition on the sent update.
			if (result != Activity.RESULT_OK) {
				markFailed(context, messageUri, result);
			} else if (intent.getBooleanExtra(EXTRA_LAST_PART, true)) {
				ContentValues values = new ContentValues(1);
				values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_SENT);
				// a copy marked failed by an earlier part stays failed
				SqliteWrapper.update(context, context.getContentResolver(), messageUri, values,
						Telephony.Sms.TYPE + "<>?", new String[] { String.valueOf(Telephony.Sms.MESSAGE_TYPE_FAILED) });
			}
		}
	}
}
