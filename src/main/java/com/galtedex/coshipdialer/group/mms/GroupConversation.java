/*
 * Models one group message thread read from a content provider. The constructor queries the thread
 * row, and fillFromCursor copies its columns and turns the comma-separated member ids into phone
 * numbers, one member query per id, before building a ContactList. The static get methods either
 * resolve a thread id from recipients, creating it through QThread, or return an instance from a
 * process-wide cache. Thread lookup or creation blocks while a delete started by
 * asyncDeleteObsoleteThreads is pending, and ConversationQueryHandler releases that wait.
 * markAsRead sets read and seen on a background thread, but only for type 0.
 */
package com.galtedex.coshipdialer.group.mms;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.group.GroupListActivity;
import com.galtedex.coshipdialer.mms.Contact;
import com.galtedex.coshipdialer.mms.ContactList;
import com.galtedex.coshipdialer.mms.db.QThread;
import com.galtedex.coshipdialer.mms.db.QunMMsProvider;
import com.galtedex.coshipdialer.mms.free.DraftCacheFree;
import com.galtedex.coshipdialer.mms.free.MessageNotifyForFree;
import com.galtedex.coshipdialer.mms.transaction.LogTag;

import java.util.HashSet;

public class GroupConversation {
	private static final String TAG = "GroupConversation";
	private static final boolean DEBUG_CONVERSATION = true;

	private static final String[] ALL_THREADS_PROJECTION = GroupListActivity.ALL_THREADS_PROJECTION;
	
	private static final Uri sAllThreadsUri = GroupListActivity.ALL_THREADS__URI;

	/**
	 * Only unread or unseen rows match, so the update count tells markAsRead whether anything
	 * changed.
	 */
	private static final String UNREAD_SELECTION = "(read=0 OR seen=0)";

	/**
	 * Built lazily by buildReadContentValues; MarkthreadAsReadOfth reads it directly, so that
	 * builder must run first, as markAsRead does.
	 */
	private static ContentValues sReadContentValues = null;
	/**
	 * True while an obsolete-thread delete is in flight; read and written only under
	 * sDeletingThreadsLock.
	 */
	private static boolean sDeletingThreads;
	private static Object sDeletingThreadsLock = new Object();
	private boolean setHasUnreadMessages;
	private Context mContext;
	private ContactList mRecipients;
	private long mThreadId;
	private long mDate;
	private String mSnippet;
	private int mMessageCount;
	private int type;
	private boolean mHasUnreadMessages;
	private boolean mHasError;
	private String recipientIds;
	private String benji;

	/**
	 * Thread id 0 marks a conversation with no stored thread yet; ensureThreadId resolves one
	 * later.
	 */
	private GroupConversation(Context ctx) {
		mContext = ctx;
		mRecipients = new ContactList();
		mThreadId = 0;
	}

	/**
	 * When no row exists, only recipients and thread id are reset, and the other fields keep their
	 * defaults.
	 */
	public GroupConversation(Context context, long threadId,
			boolean allowQuery) {
		mContext = context;
		if (!loadFromThreadId(threadId, allowQuery)) {
			// The thread was not found; fall back to an empty conversation.
			mRecipients = new ContactList();
			mThreadId = 0;
		}
	}

	/**
	 * Selects the thread row by _id and returns true when it exists; the cursor is closed on every
	 * path.
	 */
	private boolean loadFromThreadId(long threadId, boolean allowQuery) {
		Cursor c = mContext.getContentResolver().query(sAllThreadsUri,
				ALL_THREADS_PROJECTION,
				"_id" + "=" + Long.toString(threadId), null,
				null);

		try {
			if (c.moveToFirst()) {
				fillFromCursor(mContext, this, c, allowQuery);

				// A mismatch is only logged; the instance keeps the id read from the cursor.
				if (threadId != mThreadId) {
					LogTag.error("loadFromThreadId: fillFromCursor returned differnt thread_id! threadId="
							+ threadId + ", mThreadId=" + mThreadId);
				}

				return true;
			}

			LogTag.error("loadFromThreadId: Can't find thread ID " + threadId);
		} finally {
			c.close();
		}
		return false;
	}

	/**
	 * Columns are read by position in ALL_THREADS_PROJECTION: 0 id, 1 date, 3 message count, 4
	 * member ids, 5 snippet, 7 unread test, 8 error flag, 10 type.
	 */
	private static void fillFromCursor(Context context,
			GroupConversation conv, Cursor c, boolean allowQuery) {
		synchronized (conv) {
			conv.mThreadId = c.getLong(0);
			conv.mDate = c.getLong(1);
			conv.mMessageCount = c.getInt(3);

			conv.type = c.getInt(10);

			// Replace the snippet with a default value if it's empty.
			String snippet = c.getString(5);
			if (TextUtils.isEmpty(snippet)) {
				snippet = context.getString(R.string.no_subject_view);
			}
			conv.mSnippet = snippet;

			// A zero in column 7 marks the conversation as having unread messages.
			conv.setHasUnreadMessages(c.getInt(7) == 0);

			conv.mHasError = (c.getInt(8) != 0);
		}

		// Member resolution runs outside the lock because it issues one query per member id.
		conv.recipientIds = c.getString(4);
		// Resolve the comma separated member ids to phone numbers
		String memberIds = conv.recipientIds;
		String regularExpression = String.valueOf(',');

		// Example: "3,5" splits into "3" and "5", and each is looked up separately in the member
		// table.
		String[] ids = memberIds.trim().split(regularExpression);

		String[] mPhones = new String[ids.length];

		for (int i = 0; i < ids.length; i++) {
			Cursor mcursor = context.getContentResolver().query(
					QThread.MEMBER_URI,
					QThread.MapAddressesColumns.MEMBER_PROJECTION,
					"_id=?",
					new String[] { "" + ids[i] }, null);
			if (mcursor != null) {
				if (mcursor.moveToFirst()) {

					String phone = mcursor.getString(2);
					// Column 2 of the member row is the phone; ids without a row leave a null
					// slot.
					mPhones[i] = phone;
				}
				mcursor.close();
			}
		}

		// Example: slots "111", null, "222" give "111;222".
		String semiSepNumbers = joinNonNull(mPhones);

		ContactList clist = ContactList.getByNumbers(semiSepNumbers, true,
				false);
		synchronized (conv) {
			conv.mRecipients = clist;
		}
		if (DEBUG_CONVERSATION) {
			Log.d(TAG, "fillFromCursor: conv=" + conv.mThreadId
					+ ", recipientIds=" + conv.recipientIds);
		}

	}

	/**
	 * Joins with ';' and skips nulls, so no leading, doubled or trailing separator appears.
	 */
	private static String joinNonNull(String[] phones) {
		StringBuilder sb = new StringBuilder();
		for (String p : phones) {
			if (p == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(';');
			}
			sb.append(p);
		}
		return sb.toString();
	}

	public boolean hasUnreadMessages() {
		synchronized (this) {
			return mHasUnreadMessages;
		}
	}

	private void setHasUnreadMessages(boolean flag) {
		synchronized (this) {
			mHasUnreadMessages = flag;
		}
	}

	public static GroupConversation get(Context context,
			ContactList recipients, boolean allowQuery, int contype) {
		// A non-empty or null list goes on to thread lookup; only an empty list yields an unsaved
		// conversation.
		if (recipients != null && (recipients.size() < 1)) {
			return createNew(context);
		}

		// This overload always builds a fresh instance and never consults or fills Cache.
		long threadId = getOrCreateThreadId(context, recipients, contype);
		GroupConversation conv = new GroupConversation(context, threadId,
				allowQuery);
		Log.d(TAG, "Conversation.get: created new conversation xxxxxxx");

		// A recipient mismatch is only logged; the new conversation is still returned.
		if (!conv.getRecipients().equals(recipients)) {
			LogTag.error(
					TAG,
					"Conversation.get: new conv's recipients don't match input recpients "
							+ "xxxxxxx");
		}

		return conv;
	}

	/**
	 * Checks the cache first, builds outside the cache lock because building queries the database,
	 * then checks again under the lock. If another thread stored one meanwhile, that instance is
	 * returned and this one is dropped.
	 */
	public static GroupConversation get(Context context, long threadId,
			boolean allowQuery) {
		GroupConversation conv = Cache.get(threadId);
		if (conv != null) {
			return conv;
		}

		conv = new GroupConversation(context, threadId, allowQuery);

		synchronized (Cache.getInstance()) {
			GroupConversation cached = Cache.get(threadId);
			if (cached != null) {
				return cached;
			}
			// Equality is identity here, since equals is not overridden, so a newly built instance
			// is never already present.
			try {
				Cache.put(conv);
			} catch (IllegalStateException e) {
				Log.e(TAG, "Tried to add duplicate Conversation to Cache (from threadId): ");
			} catch (Exception e) {
				Log.d(TAG, "Tried to add error ");
			}
		}
		return conv;
	}

	public long getThreadId() {
		return mThreadId;
	}

	/**
	 * Null until a thread id above zero exists; id 12 gives CONTENT_URI/conversations-mess/12.
	 */
	public Uri getUri() {
		Uri uri = null;
		if (mThreadId > 0) {
			Uri ur = QunMMsProvider.CONTENT_URI.buildUpon()
					.appendPath("conversations-mess").build();
			uri = ContentUris.withAppendedId(ur, mThreadId);
		}
		return uri;
	}

	/**
	 * Resolves recipients lazily when member ids were loaded but the list is still empty, using
	 * the same per-id member queries as fillFromCursor.
	 */
	public ContactList getRecipients() {
		if (!TextUtils.isEmpty(recipientIds) && (mRecipients.size() < 1)) {

			String memberIds = recipientIds;
			String regularExpression = String.valueOf(',');

			String[] ids = memberIds.trim().split(regularExpression);

			String[] mPhones = new String[ids.length];

			for (int i = 0; i < ids.length; i++) {
				Cursor mcursor = mContext
						.getContentResolver()
						.query(QThread.MEMBER_URI,
								QThread.MapAddressesColumns.MEMBER_PROJECTION,
								"_id=?",
								new String[] { "" + ids[i] }, null);
				if (mcursor != null) {
					if (mcursor.moveToFirst()) {

						String phone = mcursor.getString(2);
						mPhones[i] = phone;
					}
					mcursor.close();
				}
			}

			String semiSepNumbers = TextUtils.join(";", mPhones);

			ContactList clist = ContactList.getByNumbers(semiSepNumbers, true,
					false);

			mRecipients = clist;

			return mRecipients;
		} else {
			return mRecipients;
		}

	}

	/**
	 * Returns only what setLocalPhone stored; nothing here loads it from the database.
	 */
	public String getLocalPhone() {
		return benji;
	}

	public void setLocalPhone(String name) {
		this.benji = name;
	}

	@Override
	public String toString() {
		return "[gconv]:th==" + mThreadId + "mMessageCount=="
				+ mMessageCount + "benji==" + benji;
	}

	/**
	 * Process-wide set of conversations searched linearly by thread id. remove and dumpCache have
	 * empty bodies, and nothing in this class removes an entry.
	 */
	private static class Cache {
		private static Cache sInstance = new Cache();

		static Cache getInstance() {
			return sInstance;
		}

		private final HashSet<GroupConversation> mCache;

		private Cache() {
			mCache = new HashSet<GroupConversation>(10);
		}

		/**
		 * Returns the first entry whose thread id matches, or null.
		 */
		static GroupConversation get(long threadId) {
			synchronized (sInstance) {
				for (GroupConversation c : sInstance.mCache) {
					if (c.getThreadId() == threadId) {
						return c;
					}
				}
				return null;
			}
		}

		/**
		 * Throws IllegalStateException if this exact instance is already stored; get(Context,
		 * long, boolean) catches it.
		 */
		static void put(GroupConversation c) {
			synchronized (sInstance) {
				if (sInstance.mCache.contains(c)) {
					throw new IllegalStateException("cache already contains "
							+ c + " threadId: " + c.getThreadId());
				}
				sInstance.mCache.add(c);
			}
		}

		static void remove(long threadId) {
		}

		static void dumpCache() {
		}

	}

	public static GroupConversation createNew(Context c) {
		GroupConversation conv = new GroupConversation(c);
		return conv;
	}

	/**
	 * Zeroing the thread id makes the next ensureThreadId resolve a thread for the new list.
	 */
	public synchronized void setRecipients(ContactList clist) {
		mRecipients = clist;
		mThreadId = 0;
		Log.d(TAG, "setRecipients after: " + toString());

	}

	/**
	 * For a conversation made by createNew, type is still 0 when it reaches getOrCreateThreadId.
	 */
	public long ensureThreadId() {
		if (DEBUG_CONVERSATION) {
			LogTag.debug("ensureThreadId before: " + mThreadId);
		}
		if (mThreadId <= 0) {
			mThreadId = getOrCreateThreadId(mContext, mRecipients, type);
		}
		return mThreadId;
	}

	/**
	 * Numbers are taken from the Contact cache when it has an entry. The HashSet drops duplicates
	 * and gives no fixed order before the join with QThread.splitchar.
	 */
	private static long getOrCreateThreadId(Context context, ContactList list,
			int convtype) {
		HashSet<String> recipients = new HashSet<String>();

		for (Contact c : list) {
			Contact cacheContact = Contact.get(c.getNumber(), false);
			if (cacheContact != null) {
				recipients.add(cacheContact.getNumber());
			} else {
				recipients.add(c.getNumber());
			}
		}
		synchronized (sDeletingThreadsLock) {
			long now = System.currentTimeMillis();
			// Wait for a pending delete of obsolete threads to finish
			while (sDeletingThreads) {
				try {
					// The loop rechecks the flag after each wake-up, since notifyAll wakes every
					// waiter.
					sDeletingThreadsLock.wait(30000);
				} catch (InterruptedException e) {
				}
				// If more than 29 s have passed since the first wait, the flag is forced false and
				// creation goes ahead without the delete finishing.
				if (System.currentTimeMillis() - now > 29000) {
					Log.e(TAG,
							"getOrCreateThreadId timed out waiting for delete to complete",
							new Exception());
					sDeletingThreads = false;
					break;
				}
			}
			String re = TextUtils.join(QThread.splitchar, recipients);
			long retVal = QThread.getOrCreateThreadId(context, re,
					convtype);
			return retVal;
		}
	}

	/**
	 * Only type 0 is updated; a negative id is logged, and id 0 is still passed on to the update.
	 */
	public void markAsRead() {
		buildReadContentValues();
		if (getThreadId() < 0) {

			Log.e(TAG, "th error");

		} else {

			if (type == 0) {

				getThreadId();
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... none) {
						int affectCount = 0;
						boolean needUpdate = true;
						if (needUpdate) {
							affectCount = MarkthreadAsReadOfth(mContext,
									getThreadId());
							Log.d(TAG, "=====update res:" + affectCount);
						}

						// Notifications are rebuilt only when at least one row changed.
						if (affectCount > 0) {
							MessageNotifyForFree.blockingUpdateAllNotifications(
									mContext, -2L);
						} else {
							Log.d(TAG, "=====affect ignore");
						}
						return null;
					}
				}.execute();
			} else {

				Log.e(TAG, " mark todo");
			}
		}
	}

	private void buildReadContentValues() {
		if (sReadContentValues == null) {
			sReadContentValues = new ContentValues(2);
			sReadContentValues.put("read", 1);
			sReadContentValues.put("seen", 1);
		}
	}

	/**
	 * Any exception from the update is logged and reported as 0 rows.
	 */
	public static int MarkthreadAsReadOfth(Context context, long th) {

		String where = UNREAD_SELECTION;

		ContentValues values = sReadContentValues;

		int i = 0;

		try {

			i = context.getContentResolver().update(
					ContentUris.withAppendedId(QThread.CONTENT_URI_FORMESS,
							th), values, where, null);

		} catch (Exception e) {

			Log.e(TAG, "[MarkAdvsAsReadOfAccount] e=" + e);

		}

		return i;

	}

	/**
	 * The flag is raised only for a ConversationQueryHandler, because only its onDeleteComplete
	 * lowers it. Other handlers delete without blocking thread creation, and a non-zero contype
	 * deletes nothing.
	 */
	public static void asyncDeleteObsoleteThreads(
			AsyncQueryHandler handler, int token, int contype) {
		if (contype == 0) {
			if (handler instanceof ConversationQueryHandler) {
				((ConversationQueryHandler) handler).setDeleteToken(token);
				synchronized (sDeletingThreadsLock) {
					sDeletingThreads = true;
				}
			}
			handler.startDelete(token, null, QThread.OBSOLETE_THREADS_URI,
					null, null);
		} else {
			Log.e(TAG, "=========convtype error=========");
		}
	}

	/**
	 * Draft state is kept only for threads with a stored id above zero.
	 */
	public void setDraftState(boolean hasDraft) {
		if (mThreadId <= 0) {
			return;
		}
		DraftCacheFree.getInstance().setDraftState(mThreadId, hasDraft);
	}

	public boolean hasDraft() {
		if (mThreadId <= 0) {
			return false;
		}
		return DraftCacheFree.getInstance().hasDraft(mThreadId);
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
			// Only the delete whose token was registered through setDeleteToken releases waiters;
			// other deletes through this handler are ignored.
			if (token == mDeleteToken) {
				// release lock
				synchronized (sDeletingThreadsLock) {
					sDeletingThreads = false;
					sDeletingThreadsLock.notifyAll();
				}
			}
		}
	}

	public synchronized int getMessageCount() {
		return mMessageCount;
	}

	public synchronized void setMessageCount(int cnt) {
		mMessageCount = cnt;
	}

	public long getDate() {
		return mDate;
	}

	public String getSnippet() {
		return mSnippet;
	}
}
