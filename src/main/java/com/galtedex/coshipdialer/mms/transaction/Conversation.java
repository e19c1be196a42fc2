package com.galtedex.coshipdialer.mms.transaction;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.mms.Contact;
import com.galtedex.coshipdialer.mms.ContactList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

/**
 * A thread of the phone's message store (content://mms-sms/conversations). Its recipients are
 * the canonical addresses behind the thread's recipient ids.
 */
public class Conversation {
	private static final String TAG = "Conversation";
	private static final boolean DEBUG_CONVERSATION = true;

	private static final Uri sAllThreadsUri = Telephony.Threads.CONTENT_URI.buildUpon()
			.appendQueryParameter("simple", "true").build();

	/**
	 * Column order matters: fillFromCursor reads by position.
	 */
	private static final String[] ALL_THREADS_PROJECTION = { "_id", "date", "message_count", "recipient_ids",
			"snippet", "snippet_cs", "read", "error", "has_attachment" };
	private static final int ID = 0;
	private static final int DATE = 1;
	private static final int MESSAGE_COUNT = 2;
	private static final int RECIPIENT_IDS = 3;
	private static final int SNIPPET = 4;
	private static final int READ = 6;
	private static final int ERROR = 7;
	private static final int HAS_ATTACHMENT = 8;

	/**
	 * Matches messages not yet read or not yet seen. Marking as read sets both columns to 1.
	 */
	private static final String UNREAD_SELECTION = "(read=0 OR seen=0)";

	private static ContentValues sReadContentValues;

	/**
	 * True while a thread delete runs. getOrCreateThreadId waits on sDeletingThreadsLock until
	 * ConversationQueryHandler clears it, so no message goes into a thread being deleted.
	 */
	private static boolean sDeletingThreads;
	private static int sPendingThreadDeletes;
	private static final Object sDeletingThreadsLock = new Object();

	private final Context mContext;
	private ContactList mRecipients;
	private long mThreadId;
	private long mDate;
	private String mSnippet;
	private int mMessageCount;
	private boolean mHasUnreadMessages;
	private boolean mHasError;
	private boolean mHasAttachment;

	private Conversation(Context context) {
		// conversations are cached beyond the screen that made them
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mRecipients = new ContactList();
		mThreadId = 0;
	}

	private Conversation(Context context, long threadId, boolean allowQuery) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (!loadFromThreadId(threadId, allowQuery)) {
			// The thread was not found; fall back to an empty conversation.
			mRecipients = new ContactList();
			mThreadId = 0;
		}
	}

	public static Conversation createNew(Context context) {
		return new Conversation(context);
	}

	/**
	 * The conversation of a stored thread, shared through a cache while the process lives.
	 */
	public static Conversation get(Context context, long threadId, boolean allowQuery) {
		Conversation conv = Cache.get(threadId);
		if (conv != null) {
			return conv;
		}
		conv = new Conversation(context, threadId, allowQuery);
		if (conv.getThreadId() > 0) {
			Cache.put(conv);
		}
		return conv;
	}

	private boolean loadFromThreadId(long threadId, boolean allowQuery) {
		Cursor c = SqliteWrapper.query(mContext, mContext.getContentResolver(), sAllThreadsUri,
				ALL_THREADS_PROJECTION, "_id=?", new String[] { Long.toString(threadId) }, null);
		if (c == null) {
			return false;
		}
		try {
			if (c.moveToFirst()) {
				fillFromCursor(mContext, this, c, allowQuery);
				if (threadId != mThreadId) {
					LogTag.error("loadFromThreadId: fillFromCursor returned differnt thread_id! threadId=" + threadId
							+ ", mThreadId=" + mThreadId);
				}
				return true;
			}
			LogTag.error("loadFromThreadId: Can't find thread ID " + threadId);
		} finally {
			c.close();
		}
		return false;
	}

	private static void fillFromCursor(Context context, Conversation conv, Cursor c, boolean allowQuery) {
		synchronized (conv) {
			conv.mThreadId = c.getLong(ID);
			conv.mDate = c.getLong(DATE);
			conv.mMessageCount = c.getInt(MESSAGE_COUNT);

			// Replace the snippet with a default value if it's empty.
			String snippet = c.getString(SNIPPET);
			if (TextUtils.isEmpty(snippet)) {
				snippet = context.getString(R.string.no_subject_view);
			}
			conv.mSnippet = snippet;
			conv.mHasUnreadMessages = c.getInt(READ) == 0;
			conv.mHasError = c.getInt(ERROR) != 0;
			conv.mHasAttachment = c.getInt(HAS_ATTACHMENT) != 0;
		}
		String semiSepNumbers = getNumbersOfRecipientIds(context, c.getString(RECIPIENT_IDS));
		ContactList recipients = ContactList.getByNumbers(semiSepNumbers, allowQuery, true);
		synchronized (conv) {
			conv.mRecipients = recipients;
		}
		if (DEBUG_CONVERSATION) {
			Log.d(TAG, "fillFromCursor: conv=" + conv.mThreadId + ", numbers=" + semiSepNumbers);
		}
	}

	/**
	 * The numbers behind space-separated recipient ids, joined with ';' in the ids' order.
	 */
	private static String getNumbersOfRecipientIds(Context context, String spaceSepIds) {
		if (TextUtils.isEmpty(spaceSepIds)) {
			return "";
		}
		String[] ids = spaceSepIds.trim().split(" +");
		StringBuilder where = new StringBuilder("_id IN (");
		for (int i = 0; i < ids.length; i++) {
			where.append(i == 0 ? "?" : ",?");
		}
		where.append(')');
		String[] numbers = new String[ids.length];
		Cursor c = SqliteWrapper.query(context, context.getContentResolver(),
				Telephony.CanonicalAddresses.CONTENT_URI, new String[] { "_id", Telephony.CanonicalAddresses.ADDRESS },
				where.toString(), ids, null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					String id = String.valueOf(c.getLong(0));
					for (int i = 0; i < ids.length; i++) {
						if (ids[i].equals(id)) {
							numbers[i] = c.getString(1);
						}
					}
				}
			} finally {
				c.close();
			}
		}
		ArrayList<String> found = new ArrayList<String>(ids.length);
		for (String number : numbers) {
			if (!TextUtils.isEmpty(number)) {
				found.add(number);
			}
		}
		return TextUtils.join(";", found);
	}

	public long getThreadId() {
		return mThreadId;
	}

	/**
	 * The messages of this thread, or null while the conversation has no stored thread.
	 */
	public Uri getUri() {
		if (mThreadId <= 0) {
			return null;
		}
		return ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, mThreadId);
	}

	public synchronized ContactList getRecipients() {
		return mRecipients;
	}

	/**
	 * Changing the recipients resets the thread id to 0, so ensureThreadId looks the thread up
	 * again.
	 */
	public synchronized void setRecipients(ContactList list) {
		mRecipients = list == null ? new ContactList() : list;
		mThreadId = 0;
		Log.d(TAG, "setRecipients after: " + this);
	}

	/**
	 * Finds or makes the stored thread of the recipients, once they are known.
	 */
	public synchronized long ensureThreadId() {
		if (DEBUG_CONVERSATION) {
			LogTag.debug("ensureThreadId before: " + mThreadId);
		}
		if (mThreadId <= 0 && mRecipients != null && !mRecipients.isEmpty()) {
			mThreadId = getOrCreateThreadId(mContext, mRecipients);
			if (mThreadId > 0 && Cache.get(mThreadId) == null) {
				Cache.put(this);
			}
		}
		return mThreadId;
	}

	private static long getOrCreateThreadId(Context context, ContactList list) {
		HashSet<String> recipients = new HashSet<String>();
		for (Contact c : list) {
			Contact cacheContact = Contact.get(c.getNumber(), false);
			recipients.add(cacheContact != null ? cacheContact.getNumber() : c.getNumber());
		}
		return getOrCreateThreadId(context, recipients);
	}

	/**
	 * The thread of one address, made when missing. 0 when the store refuses.
	 */
	public static long getOrCreateThreadId(Context context, String address) {
		HashSet<String> recipients = new HashSet<String>();
		recipients.add(address);
		return getOrCreateThreadId(context, recipients);
	}

	private static long getOrCreateThreadId(Context context, HashSet<String> recipients) {
		synchronized (sDeletingThreadsLock) {
			long now = System.currentTimeMillis();
			// Wait for a pending delete of threads to finish
			while (sDeletingThreads) {
				try {
					sDeletingThreadsLock.wait(30000);
				} catch (InterruptedException e) {
				}
				if (System.currentTimeMillis() - now > 29000) {
					Log.e(TAG, "getOrCreateThreadId timed out waiting for delete to complete", new Exception());
					sDeletingThreads = false;
					sPendingThreadDeletes = 0;
					break;
				}
			}
			try {
				return android.provider.Telephony.Threads.getOrCreateThreadId(context, recipients);
			} catch (RuntimeException e) {
				Log.e(TAG, "getOrCreateThreadId failed for " + recipients + ", e=" + e);
				return 0;
			}
		}
	}

	/**
	 * For a thread with one recipient, an address that is the same number as that recipient is
	 * given back in the recipient's stored form, so the message joins the thread.
	 */
	public static String verifySingleRecipient(Context context, long threadId, String address) {
		if (threadId <= 0 || TextUtils.isEmpty(address)) {
			return address;
		}
		Conversation conv = get(context, threadId, false);
		ContactList recipients = conv.getRecipients();
		if (recipients == null || recipients.size() != 1) {
			return address;
		}
		String number = recipients.get(0).getNumber();
		if (!TextUtils.isEmpty(number) && !number.equals(address) && PhoneNumberUtils.compare(number, address)) {
			return number;
		}
		return address;
	}

	/**
	 * The numbers of an sms:, smsto:, mms: or mmsto: URI, ';'-separated; its query part (such as
	 * ?body=) is left out.
	 */
	public static String getRecipients(Uri uri) {
		if (uri == null) {
			return null;
		}
		String base = uri.getSchemeSpecificPart();
		if (base == null) {
			return null;
		}
		int pos = base.indexOf('?');
		String numbers = (pos == -1) ? base : base.substring(0, pos);
		return numbers.replace(',', ';');
	}

	/**
	 * Marks every message of the thread read and seen, on a worker thread, and refreshes the
	 * notification when anything changed.
	 */
	public void markAsRead() {
		final Uri threadUri = getUri();
		if (threadUri == null) {
			return;
		}
		buildReadContentValues();
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... none) {
				int count = SqliteWrapper.update(mContext, mContext.getContentResolver(), threadUri,
						sReadContentValues, UNREAD_SELECTION, null);
				synchronized (Conversation.this) {
					mHasUnreadMessages = false;
				}
				if (count > 0) {
					MessagingNotification.blockingUpdateAllNotifications(mContext, MessagingNotification.THREAD_NONE);
				}
				return null;
			}
		}.execute();
	}

	private static void buildReadContentValues() {
		if (sReadContentValues == null) {
			ContentValues values = new ContentValues(2);
			values.put("read", 1);
			values.put("seen", 1);
			sReadContentValues = values;
		}
	}

	/**
	 * Marks every incoming message seen, so none counts as new for the notification.
	 */
	public static void markAllConversationsAsSeen(final Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ContentValues values = new ContentValues(1);
				values.put("seen", 1);
				ContentResolver resolver = context.getContentResolver();
				SqliteWrapper.update(context, resolver, Telephony.Sms.Inbox.CONTENT_URI, values, "seen=0", null);
				SqliteWrapper.update(context, resolver, Telephony.Mms.Inbox.CONTENT_URI, values, "seen=0", null);
				MessagingNotification.blockingUpdateAllNotifications(context, MessagingNotification.THREAD_NONE);
			}
		}, "Conversation.markAllConversationsAsSeen").start();
	}

	public boolean hasUnreadMessages() {
		synchronized (this) {
			return mHasUnreadMessages;
		}
	}

	public synchronized boolean hasError() {
		return mHasError;
	}

	public synchronized boolean hasAttachment() {
		return mHasAttachment;
	}

	public synchronized int getMessageCount() {
		return mMessageCount;
	}

	public synchronized void setMessageCount(int count) {
		mMessageCount = count;
	}

	public synchronized long getDate() {
		return mDate;
	}

	public synchronized String getSnippet() {
		return mSnippet;
	}

	public void setDraftState(boolean hasDraft) {
		if (mThreadId <= 0) {
			return;
		}
		DraftCache.getInstance().setDraftState(mThreadId, hasDraft);
	}

	public boolean hasDraft() {
		if (mThreadId <= 0) {
			return false;
		}
		return DraftCache.getInstance().hasDraft(mThreadId);
	}

	/**
	 * Starts deleting the given threads through the handler. deleteAll also deletes their locked
	 * messages.
	 */
	public static void startDelete(ConversationQueryHandler handler, int token, boolean deleteAll,
			Collection<Long> threadIds) {
		String selection = deleteAll ? null : "locked=0";
		synchronized (sDeletingThreadsLock) {
			if (threadIds.isEmpty()) {
				return;
			}
			sDeletingThreads = true;
			sPendingThreadDeletes += threadIds.size();
		}
		handler.setDeleteToken(token);
		for (long threadId : threadIds) {
			Cache.remove(threadId);
			handler.startDelete(token, threadId, ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, threadId),
					selection, null);
		}
	}

	/**
	 * Deletes the threads that no message refers to any more.
	 */
	public static void asyncDeleteObsoleteThreads(AsyncQueryHandler handler, int token) {
		handler.startDelete(token, null, Telephony.Threads.OBSOLETE_THREADS_URI, null, null);
	}

	@Override
	public synchronized String toString() {
		return "[conv]:th==" + mThreadId + " mMessageCount==" + mMessageCount + " recipients==" + mRecipients;
	}

	public static class ConversationQueryHandler extends AsyncQueryHandler {
		private int mDeleteToken;

		public ConversationQueryHandler(ContentResolver cr) {
			super(cr);
		}

		public void setDeleteToken(int token) {
			mDeleteToken = token;
		}

		@Override
		protected void onDeleteComplete(int token, Object cookie, int result) {
			// Only the registered delete token wakes the callers waiting in getOrCreateThreadId.
			if (token == mDeleteToken) {
				synchronized (sDeletingThreadsLock) {
					if (sPendingThreadDeletes > 0) {
						sPendingThreadDeletes--;
					}
					if (sPendingThreadDeletes == 0) {
						sDeletingThreads = false;
						sDeletingThreadsLock.notifyAll();
					}
				}
				DraftCache.getInstance().refresh();
			}
		}
	}

	/**
	 * Process-wide set of conversations with a stored thread. A lookup is a scan by thread id.
	 */
	private static class Cache {
		private static final HashSet<Conversation> sCache = new HashSet<Conversation>(10);

		static Conversation get(long threadId) {
			if (threadId <= 0) {
				return null;
			}
			synchronized (sCache) {
				for (Conversation c : sCache) {
					if (c.getThreadId() == threadId) {
						return c;
					}
				}
				return null;
			}
		}

		static void put(Conversation c) {
			synchronized (sCache) {
				sCache.add(c);
			}
		}

		static void remove(long threadId) {
			synchronized (sCache) {
				Conversation found = null;
				for (Conversation c : sCache) {
					if (c.getThreadId() == threadId) {
						found = c;
						break;
					}
				}
				if (found != null) {
					sCache.remove(found);
				}
			}
		}
	}
}
