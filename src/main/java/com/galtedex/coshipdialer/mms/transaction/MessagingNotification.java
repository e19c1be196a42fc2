/*
 * Builds status bar notifications from queries of the SMS and MMS inboxes and the network-message
 * tables. blockingUpdateNewMessageIndicator gathers every unseen incoming message into a set
 * ordered newest first, along with the ids of their threads. It then cancels the notification,
 * plays only a soft sound for the thread on screen, or passes the set to updateNotification, which
 * posts one notification for all of them. The on-screen thread id, guarded by its lock, and
 * LATEST_TITLE, set on posting and cleared on cancelling, are the state shared between calls. The
 * download-failed notice is posted and cancelled separately, under its own id.
 */
package com.galtedex.coshipdialer.mms.transaction;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.TaskStackBuilder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;

import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.mms.Contact;
import com.galtedex.coshipdialer.mms.ConversationNew;
import com.gallavio.android.Constants;
import com.gallavio.android.NotificationUtil;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Posts and cancels the status bar notifications of the phone's message store: unseen incoming
 * SMS and MMS, failed MMS downloads, and clears the send-failed notice once a thread has no
 * failed message left. Also marks service-account adverts read.
 */
public class MessagingNotification {
	private static final String TAG = "MessagingNotification";

	/** Refresh the notification for every thread. */
	public static final long THREAD_ALL = -1;
	/** Refresh the notification without alerting the user: no ticker, sound or vibration. */
	public static final long THREAD_NONE = -2;

	/**
	 * Id of the new-message notification; cancelNotification clears LATEST_TITLE only for this id.
	 */
	private static final int NOTIFICATION_ID = 123 + 1000;
	private static final int DOWNLOAD_FAILED_NOTIFICATION_ID = 531;

	/** Title of the new-message notification last posted; cleared when the user opens messages. */
	public static String LATEST_TITLE;

	/**
	 * Volume factor handed to NotificationPlayer for the soft sound in the open conversation.
	 */
	private static final float IN_CONVERSATION_NOTIFICATION_VOLUME = 0.25f;

	/**
	 * The column constants below are indexes into this projection, so their order must match it.
	 */
	private static final String[] SMS_STATUS_PROJECTION = new String[] { "thread_id", "date", "address", "body" };
	private static final int COLUMN_THREAD_ID = 0;
	private static final int COLUMN_DATE = 1;
	private static final int COLUMN_SMS_ADDRESS = 2;
	private static final int COLUMN_SMS_BODY = 3;

	/**
	 * thread_id and date sit at indexes 0 and 1, as in the SMS projection, so COLUMN_THREAD_ID and
	 * COLUMN_DATE serve both cursors.
	 */
	private static final String[] MMS_STATUS_PROJECTION = new String[] { "thread_id", "date", "_id", "sub" };
	private static final int COLUMN_MMS_ID = 2;
	private static final int COLUMN_MMS_SUBJECT = 3;

	private static final String NEW_INCOMING_SM_CONSTRAINT = "(seen = 0)";
	private static final String NEW_INCOMING_MM_CONSTRAINT = "(seen = 0 AND (m_type = 130 OR m_type = 132))";
	/**
	 * Uses the same value DownloadManager.markState writes into the "st" column, so rows marked as
	 * a permanent failure are the ones found here.
	 */
	private static final String FAILED_DOWNLOAD_CONSTRAINT = "(m_type = 130 AND st = "
			+ DownloadManager.STATE_PERMANENT_FAILURE + ")";

	private static final Object sCurrentlyDisplayedThreadLock = new Object();
	/** Thread shown in the conversation screen; guarded by sCurrentlyDisplayedThreadLock. */
	private static long sCurrentlyDisplayedThreadId = THREAD_NONE;
	/** Service account whose adverts are on screen, or "none". */
	private static volatile String sCurrentlyDisplayedAccountId = "none";

	/**
	 * A TreeSet treats compare() == 0 as a duplicate. Without the sequence tie-break, two messages
	 * with the same time would collapse into one, and the message count would drop.
	 */
	private static final Comparator<NotificationInfo> INFO_COMPARATOR = new Comparator<NotificationInfo>() {
		@Override
		public int compare(NotificationInfo info1, NotificationInfo info2) {
			// later timestamp first
			int cmp = Long.signum(info2.getTime() - info1.getTime());
			if (cmp != 0) {
				return cmp;
			}
			// same timestamp: keep both, in creation order
			return Long.signum(info1.mSeq - info2.mSeq);
		}
	};

	/**
	 * All members are static; no instance is made.
	 */
	private MessagingNotification() {
	}

	public static void setCurrentlyDisplayedThreadId(long threadId) {
		// The lock is shared with blockingUpdateNewMessageIndicator, so its on-screen check sees
		// either the old value or the new one, never a change partway through.
		synchronized (sCurrentlyDisplayedThreadLock) {
			sCurrentlyDisplayedThreadId = threadId;
			Log.i(TAG, "setCurrentlyDisplayedThreadId: " + sCurrentlyDisplayedThreadId);
		}
	}

	public static void setCurrentlyDisplayedAccountId(String accountId) {
		sCurrentlyDisplayedAccountId = accountId;
	}

	public static String getCurrentlyDisplayedAccountId() {
		return sCurrentlyDisplayedAccountId;
	}

	/**
	 * Marks every advert of the service account read, and the account itself. With block false
	 * this runs on a worker thread.
	 */
	public static void MarkAdvsAsReadOfAccount(final Context context, final String accountId, boolean block) {
		Runnable work = new Runnable() {
			@Override
			public void run() {
				ContentResolver resolver = context.getContentResolver();
				// Only unread adverts of this account are updated; the account row's read flag is
				// set afterwards.
				ContentValues adv = new ContentValues(1);
				adv.put(NetmsgDB.ADV_READ, 1);
				SqliteWrapper.update(context, resolver, NetmsgDB.NETMSG_ADV_URI, adv,
						NetmsgDB.ADV_ACCOUNT_ID + "=? AND " + NetmsgDB.ADV_READ + "=0", new String[] { accountId });
				ContentValues account = new ContentValues(1);
				account.put(NetmsgDB.ACCOUNT_MSG_READ, 1);
				SqliteWrapper.update(context, resolver, NetmsgDB.NETMSG_ACCOUNT_URI, account,
						NetmsgDB.ACCOUNT_ID + "=?", new String[] { accountId });
			}
		};
		// With block true the updates run on the caller's thread and are done when this returns.
		if (block) {
			work.run();
		} else {
			new Thread(work, "MessagingNotification.MarkAdvsAsReadOfAccount").start();
		}
	}

	public static void blockingUpdateAllNotifications(Context context, long newMsgThreadId) {
		// The new-message indicator runs first, then the download-failed notice, both on the
		// caller's thread. isStatusMessage is false, so the user is alerted unless newMsgThreadId
		// is THREAD_NONE.
		blockingUpdateNewMessageIndicator(context, newMsgThreadId, false);
		updateDownloadFailedNotification(context);
	}

	public static void nonBlockingUpdateNewMessageIndicator(final Context context, final long newMsgThreadId,
			final boolean isStatusMessage) {
		// Each call starts its own thread, so calls made close together carry no order between
		// them.
		new Thread(new Runnable() {
			@Override
			public void run() {
				blockingUpdateNewMessageIndicator(context, newMsgThreadId, isStatusMessage);
			}
		}, "MessagingNotification.nonBlockingUpdateNewMessageIndicator").start();
	}

	/**
	 * Shows the unseen incoming messages, or cancels the notification when none is left. A new
	 * message of the thread on screen only plays a soft sound. isStatusMessage: only a status
	 * changed, so the user is not alerted.
	 */
	public static void blockingUpdateNewMessageIndicator(Context context, long newMsgThreadId,
			boolean isStatusMessage) {
		// Ordered by INFO_COMPARATOR, so first() is the newest message.
		SortedSet<NotificationInfo> notificationSet = new TreeSet<NotificationInfo>(INFO_COMPARATOR);
		// Collects the distinct thread ids. Its size decides between the single-thread and the
		// several-thread layout.
		Set<Long> threads = new HashSet<Long>(4);
		addSmsNotificationInfos(context, threads, notificationSet);
		addMmsNotificationInfos(context, threads, notificationSet);

		if (notificationSet.isEmpty()) {
			Log.d(TAG, "blockingUpdateNewMessageIndicator: no unseen message, cancel");
			// Cancelling this id also clears LATEST_TITLE.
			cancelNotification(context, NOTIFICATION_ID);
			return;
		}
		boolean isNew;
		synchronized (sCurrentlyDisplayedThreadLock) {
			// Example: a new message in thread 42 arrives while thread 42 is on screen and still
			// has unseen messages. Only the soft sound plays, and any posted notification is left
			// as it was.
			if (newMsgThreadId > 0 && newMsgThreadId == sCurrentlyDisplayedThreadId
					&& threads.contains(newMsgThreadId)) {
				Log.d(TAG, "blockingUpdateNewMessageIndicator: thread " + newMsgThreadId
						+ " is on screen, play the soft sound only");
				playInConversationNotificationSound(context);
				return;
			}
			// THREAD_ALL (-1) with isStatusMessage false gives isNew true. THREAD_NONE gives
			// false, so the notification is refreshed silently.
			isNew = newMsgThreadId != THREAD_NONE && !isStatusMessage;
		}
		updateNotification(context, isNew, threads.size(), notificationSet);
	}

	private static void updateNotification(Context context, boolean isNew, int threadCount,
			SortedSet<NotificationInfo> notifications) {
		// Counts all unseen SMS and MMS across every thread, not only the newest thread's.
		int messageCount = notifications.size();
		NotificationInfo mostRecent = notifications.first();

		TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
		String title;
		// Example: 3 unseen messages in 2 threads give the count title built from 3. Messages all
		// in one thread give the newest sender's name instead.
		if (threadCount > 1) {
			// several threads: the messages page of the main screen
			Intent mainIntent = new Intent(context, MainActivity.class);
			mainIntent.putExtra("noti_goto_conversation", true);
			taskStackBuilder.addNextIntent(mainIntent);
			title = context.getString(R.string.message_count_notification, Integer.valueOf(messageCount));
		} else {
			// The parent activities of the conversation screen go beneath the click intent, so
			// going back from the conversation reaches them.
			taskStackBuilder.addParentStack(ConversationNew.class);
			taskStackBuilder.addNextIntent(mostRecent.mClickIntent);
			title = mostRecent.mTitle;
		}

		Notification.Builder noti = new Notification.Builder(context);
		noti.setWhen(mostRecent.mTimeMillis);
		noti.setSmallIcon(R.drawable.ecall_notification_icon);
		noti.setContentIntent(getPendingIntent(context, taskStackBuilder));
		noti.setContentTitle(title);
		noti.setContentText(mostRecent.mMessage);
		// Lights are always set. Ticker, sound and vibration come only for a new message, and an
		// empty ringtone setting means no sound.
		int defaults = Notification.DEFAULT_LIGHTS;
		if (isNew) {
			noti.setTicker(mostRecent.mTicker);
			String ringtone = MmsConfig.getNotificationRingtone();
			noti.setSound(TextUtils.isEmpty(ringtone) ? null : Uri.parse(ringtone));
			if (MmsConfig.getVibrate()) {
				defaults |= Notification.DEFAULT_VIBRATE;
			}
		}
		noti.setDefaults(defaults);
		LATEST_TITLE = title;

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NOTIFICATION_ID, noti.build());
	}

	private static PendingIntent getPendingIntent(Context context, TaskStackBuilder taskStackBuilder) {
		Intent[] intents = taskStackBuilder.getIntents();
		// getActivities starts the intents as a back stack, with intents[0] at the bottom; its
		// flags are cleared before it goes into the PendingIntent.
		intents[0].setFlags(0);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		// FLAG_IMMUTABLE exists only from API 23, hence the version check. Request code 0 with
		// FLAG_UPDATE_CURRENT makes each post replace the extras of the matching pending intent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		return PendingIntent.getActivities(context, 0, intents, flags);
	}

	private static void addSmsNotificationInfos(Context context, Set<Long> threads,
			SortedSet<NotificationInfo> notificationSet) {
		Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(), Telephony.Sms.Inbox.CONTENT_URI,
				SMS_STATUS_PROJECTION, NEW_INCOMING_SM_CONSTRAINT, null, "date desc");
		if (cursor == null) {
			return;
		}
		try {
			while (cursor.moveToNext()) {
				String address = cursor.getString(COLUMN_SMS_ADDRESS);
				// The body is passed through the network-message prefix filter before it is shown.
				String body = MmsModule.CommonMethods.FilterNetmsgPrefix(cursor.getString(COLUMN_SMS_BODY));
				long threadId = cursor.getLong(COLUMN_THREAD_ID);
				long timeMillis = cursor.getLong(COLUMN_DATE);
				notificationSet.add(getNewMessageNotificationInfo(context, address, body, threadId, timeMillis));
				threads.add(threadId);
			}
		} finally {
			cursor.close();
		}
	}

	private static void addMmsNotificationInfos(Context context, Set<Long> threads,
			SortedSet<NotificationInfo> notificationSet) {
		Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(), Telephony.Mms.Inbox.CONTENT_URI,
				MMS_STATUS_PROJECTION, NEW_INCOMING_MM_CONSTRAINT, null, "date desc");
		if (cursor == null) {
			return;
		}
		try {
			while (cursor.moveToNext()) {
				long msgId = cursor.getLong(COLUMN_MMS_ID);
				// The sender needs a separate address query per MMS row, since it is not among the
				// inbox columns.
				String address = getMmsFrom(context, msgId);
				String subject = cursor.getString(COLUMN_MMS_SUBJECT);
				// The MMS subject stands in for the message text, with a placeholder string when
				// it is empty.
				if (TextUtils.isEmpty(subject)) {
					subject = context.getString(R.string.no_subject_view);
				}
				long threadId = cursor.getLong(COLUMN_THREAD_ID);
				// MMS dates are stored in seconds
				long timeMillis = cursor.getLong(COLUMN_DATE) * 1000L;
				notificationSet.add(getNewMessageNotificationInfo(context, address, subject, threadId, timeMillis));
				threads.add(threadId);
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * The sender of a stored MMS, from its address row of type "from" (137).
	 */
	private static String getMmsFrom(Context context, long msgId) {
		// Reads the message's address rows, keeping only the type-137 row.
		Uri addrUri = Uri.parse("content://mms/" + msgId + "/addr");
		Cursor c = SqliteWrapper.query(context, context.getContentResolver(), addrUri,
				new String[] { Telephony.Mms.Addr.ADDRESS, Telephony.Mms.Addr.CHARSET },
				Telephony.Mms.Addr.TYPE + "=137", null, null);
		if (c == null) {
			return null;
		}
		try {
			// Takes the first matching row's address; no row gives null, which buildTickerMessage
			// shows as the unknown-sender string.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * The entry for one message. Its tap opens the conversation of the thread; the title is the
	 * sender's name, the ticker the name with the text.
	 */
	public static final NotificationInfo getNewMessageNotificationInfo(Context context, String address,
			String body, long threadId, long timeMillis) {
		Intent clickIntent = new Intent(context, ConversationNew.class);
		clickIntent.putExtra(ConversationNew.KEY_LONG_THREAD_ID, threadId);
		clickIntent.putExtra(ConversationNew.KEY_INT_FROM, ConversationNew.FROM_NOTIFICATION);
		// SINGLE_TOP with CLEAR_TOP reuses a conversation screen already in the task and clears
		// any activities above it.
		clickIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		String name = buildTickerMessage(context, address, null).toString();
		// strip the trailing ": " to keep only the sender
		name = name.substring(0, name.length() - 2);
		CharSequence ticker = buildTickerMessage(context, address, body);
		return new NotificationInfo(clickIntent, body, ticker, timeMillis, name);
	}

	private static CharSequence buildTickerMessage(Context context, String address, String body) {
		String displayAddress = null;
		// The contact's name is used when a contact is found, the raw address when it is not. An
		// empty result falls back to the unknown-sender string.
		if (!TextUtils.isEmpty(address)) {
			Contact contact = Contact.get(address, true);
			displayAddress = contact != null ? contact.getName() : address;
		}
		if (TextUtils.isEmpty(displayAddress)) {
			displayAddress = context.getString(R.string.unknown_sender);
		}
		displayAddress = MmsModule.CommonMethods.AlterTempAccountPrefix(displayAddress);

		// Line breaks become spaces so the ticker stays on one line.
		StringBuilder buf = new StringBuilder(displayAddress.replace('\n', ' ').replace('\r', ' '));
		buf.append(':').append(' ');
		int offset = buf.length();
		if (!TextUtils.isEmpty(body)) {
			buf.append(body.replace('\n', ' ').replace('\r', ' '));
		}
		SpannableString spanText = new SpannableString(buf.toString());
		// Only the name and ": " are bold. For name "D" and body "hi" the text is "D: hi", and
		// offset 3 covers "D: ".
		spanText.setSpan(new StyleSpan(Typeface.BOLD), 0, offset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spanText;
	}

	/**
	 * Plays the message ringtone softly, for a new message in the conversation on screen.
	 */
	public static void playInConversationNotificationSound(Context context) {
		String ringtone = MmsConfig.getNotificationRingtone();
		// With no ringtone set nothing plays.
		if (TextUtils.isEmpty(ringtone)) {
			return;
		}
		NotificationPlayer player = new NotificationPlayer(TAG);
		// A new player is made on each call and plays the ringtone once, without looping, on the
		// notification stream.
		player.play(context, Uri.parse(ringtone), false, AudioManager.STREAM_NOTIFICATION,
				IN_CONVERSATION_NOTIFICATION_VOLUME);
	}

	/**
	 * Clears the send-failed notice once the thread holds no failed message any more.
	 */
	public static void updateSendFailedNotificationForThread(Context context, long threadId) {
		if (threadId <= 0) {
			return;
		}
		// Counts only SMS rows of the thread that have the failed type.
		Cursor c = SqliteWrapper.query(context, context.getContentResolver(), Telephony.Sms.CONTENT_URI,
				new String[] { "_id" }, "thread_id=? AND type=?",
				new String[] { String.valueOf(threadId), String.valueOf(Telephony.Sms.MESSAGE_TYPE_FAILED) }, null);
		int failed = 0;
		if (c != null) {
			try {
				failed = c.getCount();
			} finally {
				c.close();
			}
		}
		// While any failed message remains, the notice is left as it is; nothing is posted here.
		if (failed == 0) {
			NotificationUtil.removeNotification(context, Constants.MESSAGE_FAIL_NOTICFICATION);
		}
	}

	/**
	 * Shows a notice while some MMS could not be downloaded for good, and removes it when none is
	 * left.
	 */
	public static void updateDownloadFailedNotification(Context context) {
		Cursor c = SqliteWrapper.query(context, context.getContentResolver(), Telephony.Mms.Inbox.CONTENT_URI,
				new String[] { "_id", "thread_id" }, FAILED_DOWNLOAD_CONSTRAINT, null, "date desc");
		if (c == null) {
			return;
		}
		try {
			// No such MMS left, so any earlier notice is cancelled.
			if (!c.moveToFirst()) {
				cancelNotification(context, DOWNLOAD_FAILED_NOTIFICATION_ID);
				return;
			}
			Intent intent = new Intent(context, ConversationNew.class);
			// The first row is the newest failure, and its thread becomes the tap target.
			intent.putExtra(ConversationNew.KEY_LONG_THREAD_ID, c.getLong(1));
			intent.putExtra(ConversationNew.KEY_INT_FROM, ConversationNew.FROM_NOTIFICATION);
			int flags = PendingIntent.FLAG_UPDATE_CURRENT;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				flags |= PendingIntent.FLAG_IMMUTABLE;
			}
			Notification.Builder noti = new Notification.Builder(context);
			noti.setSmallIcon(R.drawable.ecall_notification_icon);
			noti.setContentTitle(context.getString(R.string.message_download_failed_title));
			noti.setContentText(context.getString(R.string.message_download_failed_info));
			noti.setContentIntent(PendingIntent.getActivity(context, 0, intent, flags));
			// The notice goes away when it is tapped.
			noti.setAutoCancel(true);
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(DOWNLOAD_FAILED_NOTIFICATION_ID, noti.build());
		} finally {
			c.close();
		}
	}

	public static void cancelNotification(Context context, int notificationId) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(notificationId);
		if (notificationId == NOTIFICATION_ID) {
			LATEST_TITLE = null;
		}
	}

	/**
	 * The thread of a stored MMS, or THREAD_NONE when it is not found.
	 */
	public static long getThreadId(Context context, Uri uri) {
		// Reads the thread_id of the row the uri points at; see queryThreadId.
		return queryThreadId(context, uri);
	}

	/**
	 * The thread of a stored SMS, or THREAD_NONE when it is not found.
	 */
	public static long GetSmsThreadId(Context context, Uri uri) {
		// Same query as getThreadId; the uri decides whether an SMS or an MMS row is read.
		return queryThreadId(context, uri);
	}

	private static long queryThreadId(Context context, Uri uri) {
		// A null uri, a null cursor or an empty result all give THREAD_NONE (-2).
		if (uri == null) {
			return THREAD_NONE;
		}
		Cursor c = SqliteWrapper.query(context, context.getContentResolver(), uri, new String[] { "thread_id" },
				null, null, null);
		if (c == null) {
			return THREAD_NONE;
		}
		try {
			return c.moveToFirst() ? c.getLong(0) : THREAD_NONE;
		} finally {
			c.close();
		}
	}

	/**
	 * What one unseen message needs for display: the tap intent, text, styled ticker, time and
	 * sender title.
	 */
	public static final class NotificationInfo {
		public final Intent mClickIntent;
		public final String mMessage;
		public final CharSequence mTicker;
		public final long mTimeMillis;
		public final String mTitle;
		/**
		 * Shared by all instances and atomic, so infos built on different threads get distinct
		 * numbers for the comparator's tie-break.
		 */
		private static final AtomicLong sNextSeq = new AtomicLong();
		private final long mSeq = sNextSeq.getAndIncrement();

		public NotificationInfo(Intent clickIntent, String message, CharSequence ticker, long timeMillis,
				String title) {
			mClickIntent = clickIntent;
			mMessage = message;
			mTicker = ticker;
			mTimeMillis = timeMillis;
			mTitle = title;
		}

		/**
		 * Read by INFO_COMPARATOR to put later messages first.
		 */
		public long getTime() {
			return mTimeMillis;
		}
	}
}
