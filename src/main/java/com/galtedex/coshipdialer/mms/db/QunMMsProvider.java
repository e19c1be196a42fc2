/*
 * A ContentProvider over one SQLite file with three tables: threads, messages and member
 * addresses. The UriMatcher turns each URI into a code, and each code picks a table plus the
 * conditions that Where appends to the caller's selection. Message writes run in one transaction:
 * find the threads they touch, change the rows, then recompute those threads with updateThread.
 * Observers are notified only after commit. A query on threadID finds or creates the thread for a
 * set of recipients, and deleting threads first removes their messages.
 */
package com.galtedex.coshipdialer.mms.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.utils.NetUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

/**
 * The app's own store of free, robot and group conversations: threads, their messages and the
 * member addresses (contract in QThread). Each change of messages updates the statistics of
 * their threads (count, snippet, time, read and error flags) and notifies the observers of the
 * thread list and of the thread's messages.
 */
public class QunMMsProvider extends ContentProvider {
	public static final String AUTHORITY = "com.galtedex.coshipdialer.mms";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	/** Messages of one thread: ConvMess_CONTENT_URI/thread id. */
	public static final Uri ConvMess_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI, "conversations-mess");

	/**
	 * Fixed URIs that notifyThreads signals after thread or message changes, whatever URI the
	 * write came through.
	 */
	private static final Uri THREADS_NOTIFY_URI = Uri.withAppendedPath(CONTENT_URI, "conversations");
	private static final Uri THREAD_TABLE_NOTIFY_URI = Uri.withAppendedPath(CONTENT_URI, "threads");

	private static final String TABLE_THREADS = QThread.TABLE_THREADS;
	private static final String TABLE_MESSAGE = QThread.MessageSQL.TABLE_NAME;
	private static final String TABLE_ADDRESSES = QThread.MapAddressesColumns.TABLE_NAME;

	/** Drafts are kept in the message table but are no message of the conversation. */
	private static final String NOT_DRAFT = QThread.MessageSQL.boxid + "!=" + QThread.MessageSQL.MESSAGE_TYPE_DRAFT;

	private static final int CONVERSATIONS = 1;
	private static final int CONVERSATION_ID = 2;
	private static final int CONVERSATIONS_OBSOLETE = 3;
	private static final int CONV_MESS_ID = 4;
	private static final int CONV_MESS_DRAFT_ID = 5;
	private static final int THREADS = 6;
	private static final int THREAD_ID = 7;
	private static final int ADDRESSES = 8;
	private static final int ADDRESS_ID = 9;
	private static final int THREAD_ID_LOOKUP = 10;
	private static final int MESS = 11;
	private static final int MESS_INBOX = 12;
	private static final int MESS_OUTBOX = 13;
	private static final int MESS_ID = 14;

	/**
	 * '#' matches only a numeric segment, so the literal routes (obsolete, draft, inbox, outbox)
	 * never collide with the id routes beside them.
	 */
	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		sMatcher.addURI(AUTHORITY, "conversations", CONVERSATIONS);
		sMatcher.addURI(AUTHORITY, "conversations/obsolete", CONVERSATIONS_OBSOLETE);
		sMatcher.addURI(AUTHORITY, "conversations/#", CONVERSATION_ID);
		sMatcher.addURI(AUTHORITY, "conversations-mess/draft/#", CONV_MESS_DRAFT_ID);
		sMatcher.addURI(AUTHORITY, "conversations-mess/#", CONV_MESS_ID);
		sMatcher.addURI(AUTHORITY, "threads", THREADS);
		sMatcher.addURI(AUTHORITY, "threads/#", THREAD_ID);
		sMatcher.addURI(AUTHORITY, "canonical_addresses", ADDRESSES);
		sMatcher.addURI(AUTHORITY, "canonical_addresses/#", ADDRESS_ID);
		sMatcher.addURI(AUTHORITY, "threadID", THREAD_ID_LOOKUP);
		sMatcher.addURI(AUTHORITY, "mess", MESS);
		sMatcher.addURI(AUTHORITY, "mess/inbox", MESS_INBOX);
		sMatcher.addURI(AUTHORITY, "mess/outbox", MESS_OUTBOX);
		sMatcher.addURI(AUTHORITY, "mess/#", MESS_ID);
	}

	/**
	 * Set in onCreate; the database file itself is opened or created on the first
	 * getReadableDatabase or getWritableDatabase call.
	 */
	private DatabaseHelper mHelper;

	/**
	 * Builds the schema in onCreate, which runs once, when the database file does not exist yet.
	 */
	static class DatabaseHelper extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "qunmms.db";
		private static final int DATABASE_VERSION = 1;

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// read defaults to 1, so a new thread counts as read until updateThread finds an
			// unread incoming message in it.
			db.execSQL("CREATE TABLE " + TABLE_THREADS + " ("
					+ QThread._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ QThread.createtime + " INTEGER DEFAULT 0,"
					+ QThread.updatetime + " INTEGER DEFAULT 0,"
					+ QThread.msgcount + " INTEGER DEFAULT 0,"
					+ QThread.recipient_ids + " TEXT,"
					+ QThread.snippet + " TEXT,"
					+ QThread.snippet_cs + " INTEGER DEFAULT 0,"
					+ QThread.read + " INTEGER DEFAULT 1,"
					+ QThread.error + " INTEGER DEFAULT 0,"
					+ QThread.sid + " TEXT,"
					+ QThread.convtype + " INTEGER DEFAULT 0,"
					+ QThread.name + " TEXT,"
					+ QThread.ownerid + " INTEGER DEFAULT 0,"
					+ QThread.capacity + " INTEGER DEFAULT " + QThread.DEFAULT_CAPACITY + ","
					+ QThread.mute + " INTEGER DEFAULT 0,"
					+ QThread.mark1 + " TEXT,"
					+ QThread.mark2 + " TEXT)");
			// A row inserted without boxid lands in the inbox; status starts at -1.
			db.execSQL("CREATE TABLE " + TABLE_MESSAGE + " ("
					+ QThread.MessageSQL._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ QThread.MessageSQL.thread_id + " INTEGER,"
					+ QThread.MessageSQL.address + " TEXT,"
					+ QThread.MessageSQL.date + " INTEGER,"
					+ QThread.MessageSQL.date_sent + " INTEGER DEFAULT 0,"
					+ QThread.MessageSQL.read + " INTEGER DEFAULT 0,"
					+ QThread.MessageSQL.seen + " INTEGER DEFAULT 0,"
					+ QThread.MessageSQL.error_code + " INTEGER DEFAULT 0,"
					+ QThread.MessageSQL.boxid + " INTEGER DEFAULT " + QThread.MessageSQL.MESSAGE_TYPE_INBOX + ","
					+ QThread.MessageSQL.status + " INTEGER DEFAULT -1,"
					+ QThread.MessageSQL.emojitype + " INTEGER DEFAULT 0,"
					+ QThread.MessageSQL.type + " INTEGER DEFAULT 0,"
					+ QThread.MessageSQL.body + " TEXT,"
					+ QThread.MessageSQL.convtype + " INTEGER DEFAULT 0,"
					+ QThread.MessageSQL.mark1 + " TEXT,"
					+ QThread.MessageSQL.mark2 + " TEXT,"
					+ QThread.MessageSQL.mark3 + " TEXT,"
					+ QThread.MessageSQL.originurl + " TEXT,"
					+ QThread.MessageSQL.thumbnailurl + " TEXT,"
					+ QThread.MessageSQL.voiceurl + " TEXT)");
			// Serves the per-thread lookups in updateThread, deleteThreads and the conversation
			// message query.
			db.execSQL("CREATE INDEX message_thread_index ON " + TABLE_MESSAGE + " ("
					+ QThread.MessageSQL.thread_id + ")");
			// The comma-joined recipient_ids of a thread are _id values of this table.
			db.execSQL("CREATE TABLE " + TABLE_ADDRESSES + " ("
					+ QThread.MapAddressesColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ QThread.MapAddressesColumns.ECALL_ACCOUNT + " TEXT,"
					+ QThread.MapAddressesColumns.PHONE + " TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		mHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// The default branch also answers for the address URIs, the threadID lookup and unmatched
		// URIs, all with the message directory type.
		switch (sMatcher.match(uri)) {
		case CONVERSATIONS:
		case THREADS:
			return "vnd.android-dir/qunmms-thread";
		case CONVERSATION_ID:
		case THREAD_ID:
			return "vnd.android/qunmms-thread";
		case MESS_ID:
			return "vnd.android/qunmms-message";
		default:
			return "vnd.android-dir/qunmms-message";
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		Cursor c;
		switch (sMatcher.match(uri)) {
		case CONVERSATIONS: {
			// Without a sortOrder, the thread list comes newest first by updatetime.
			Where w = threadTypeWhere(uri, new Where(selection, selectionArgs));
			c = db.query(TABLE_THREADS, projection, w.sel, w.args, null, null,
					sortOrder == null ? QThread.updatetime + " DESC" : sortOrder);
			break;
		}
		case CONVERSATION_ID:
		case THREAD_ID: {
			// The id from the path is bound as the last argument, after any arguments of the
			// caller's selection.
			Where w = new Where(selection, selectionArgs).and(QThread._ID + "=?", uri.getLastPathSegment());
			c = db.query(TABLE_THREADS, projection, w.sel, w.args, null, null, sortOrder);
			break;
		}
		case THREADS:
			c = db.query(TABLE_THREADS, projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case CONV_MESS_ID: {
			// Drafts are left out. The default order uses date and then _id, so two messages with
			// the same millisecond keep their insertion order.
			Where w = new Where(selection, selectionArgs).and(NOT_DRAFT)
					.and(QThread.MessageSQL.thread_id + "=?", uri.getLastPathSegment());
			c = db.query(TABLE_MESSAGE, projection, w.sel, w.args, null, null,
					sortOrder == null ? QThread.MessageSQL.date + " ASC, " + QThread.MessageSQL._ID + " ASC" : sortOrder);
			break;
		}
		case CONV_MESS_DRAFT_ID: {
			// No box filter here: every row of the thread matches, drafts included, unless the
			// caller's selection narrows it.
			Where w = new Where(selection, selectionArgs)
					.and(QThread.MessageSQL.thread_id + "=?", uri.getLastPathSegment());
			c = db.query(TABLE_MESSAGE, projection, w.sel, w.args, null, null, sortOrder);
			break;
		}
		case MESS:
		case MESS_INBOX:
		case MESS_OUTBOX:
		case MESS_ID: {
			Where w = messWhere(uri, selection, selectionArgs);
			c = db.query(TABLE_MESSAGE, projection, w.sel, w.args, null, null, sortOrder);
			break;
		}
		case ADDRESSES:
			c = db.query(TABLE_ADDRESSES, projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case ADDRESS_ID: {
			Where w = new Where(selection, selectionArgs).and(QThread.MapAddressesColumns._ID + "=?",
					uri.getLastPathSegment());
			c = db.query(TABLE_ADDRESSES, projection, w.sel, w.args, null, null, sortOrder);
			break;
		}
		case THREAD_ID_LOOKUP:
			// A lookup that may write: it can insert address and thread rows before returning a
			// one-column cursor.
			c = getOrCreateThread(uri);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (c != null) {
			// The cursor watches the URI it was asked with, so notifyChange on that URI makes it
			// reload.
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		int match = sMatcher.match(uri);
		// Threads and addresses are never inserted here; threads come only from the threadID
		// lookup.
		if (match != MESS && match != MESS_INBOX && match != MESS_OUTBOX) {
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		// Works on a copy, so defaults added below never show up in the caller's ContentValues.
		ContentValues values = initialValues == null ? new ContentValues() : new ContentValues(initialValues);
		if (!values.containsKey(QThread.MessageSQL.boxid)) {
			// Through plain mess with no boxid, the column default (inbox) applies.
			if (match == MESS_OUTBOX) {
				values.put(QThread.MessageSQL.boxid, QThread.MessageSQL.MESSAGE_TYPE_OUTBOX);
			} else if (match == MESS_INBOX) {
				values.put(QThread.MessageSQL.boxid, QThread.MessageSQL.MESSAGE_TYPE_INBOX);
			}
		}
		if (!values.containsKey(QThread.MessageSQL.date)) {
			values.put(QThread.MessageSQL.date, System.currentTimeMillis());
		}
		SQLiteDatabase db = mHelper.getWritableDatabase();
		long id;
		db.beginTransaction();
		try {
			id = db.insert(TABLE_MESSAGE, null, values);
			// Returning here skips setTransactionSuccessful, so endTransaction rolls back, and the
			// caller gets null.
			if (id < 0) {
				return null;
			}
			// A message without thread_id leaves every thread's statistics untouched.
			Long threadId = values.getAsLong(QThread.MessageSQL.thread_id);
			if (threadId != null) {
				updateThread(db, threadId);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Runs after commit, so observers reload committed data; a null thread id notifies the
		// thread lists only.
		notifyThreads(values.getAsLong(QThread.MessageSQL.thread_id));
		return ContentUris.withAppendedId(QThread.MessageSQL.CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		int count;
		switch (sMatcher.match(uri)) {
		case CONVERSATION_ID:
		case THREAD_ID: {
			Where w = new Where(selection, selectionArgs).and(QThread._ID + "=?", uri.getLastPathSegment());
			count = db.update(TABLE_THREADS, values, w.sel, w.args);
			// Notifies even when no row matched.
			notifyThreads(null);
			return count;
		}
		case CONVERSATIONS:
		case THREADS: {
			Where w = threadTypeWhere(uri, new Where(selection, selectionArgs));
			count = db.update(TABLE_THREADS, values, w.sel, w.args);
			notifyThreads(null);
			return count;
		}
		case ADDRESS_ID: {
			Where w = new Where(selection, selectionArgs).and(QThread.MapAddressesColumns._ID + "=?",
					uri.getLastPathSegment());
			count = db.update(TABLE_ADDRESSES, values, w.sel, w.args);
			notifyThreads(null);
			return count;
		}
		case CONV_MESS_ID:
		case MESS:
		case MESS_INBOX:
		case MESS_OUTBOX:
		case MESS_ID: {
			Where w = messWhere(uri, selection, selectionArgs);
			// threadsOf runs before the update because the update may change thread_id. For
			// example, moving message 5 from thread 2 to 7 gives threads {2} and moved 7, so
			// updateThread recounts 2, which lost the message, and 7, which gained it.
			Long[] threads;
			Long moved = values.getAsLong(QThread.MessageSQL.thread_id);
			db.beginTransaction();
			try {
				threads = threadsOf(db, w);
				count = db.update(TABLE_MESSAGE, values, w.sel, w.args);
				for (Long th : threads) {
					updateThread(db, th);
				}
				if (moved != null) {
					updateThread(db, moved);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			// No notifications when the update matched no row.
			if (count > 0) {
				for (Long th : threads) {
					notifyThreads(th);
				}
				if (moved != null) {
					notifyThreads(moved);
				}
			}
			return count;
		}
		default:
			throw new IllegalArgumentException("Cannot update " + uri);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		int count;
		switch (sMatcher.match(uri)) {
		case CONVERSATION_ID:
		case THREAD_ID: {
			// The id from the path and any thread_type parameter both have to match, so a wrong
			// type deletes nothing.
			Where w = threadTypeWhere(uri, new Where(selection, selectionArgs)
					.and(QThread._ID + "=?", uri.getLastPathSegment()));
			count = deleteThreads(db, w);
			break;
		}
		case CONVERSATIONS:
		case THREADS:
			count = deleteThreads(db, threadTypeWhere(uri, new Where(selection, selectionArgs)));
			break;
		case CONVERSATIONS_OBSOLETE:
			// Free threads left without any message or draft.
			count = deleteThreads(db, new Where(selection, selectionArgs)
					.and(QThread.convtype + "=?", String.valueOf(QThread.CONTYPE_MMSFREE))
					.and(QThread._ID + " NOT IN (SELECT DISTINCT " + QThread.MessageSQL.thread_id + " FROM "
							+ TABLE_MESSAGE + " WHERE " + QThread.MessageSQL.thread_id + " NOT NULL)"));
			break;
		case CONV_MESS_ID:
		// For the draft URI, messWhere adds only the thread condition, so every message row of
		// that thread matches unless the selection narrows it.
		case CONV_MESS_DRAFT_ID:
		case MESS:
		case MESS_INBOX:
		case MESS_OUTBOX:
		case MESS_ID: {
			Where w = messWhere(uri, selection, selectionArgs);
			Long[] threads;
			db.beginTransaction();
			try {
				threads = threadsOf(db, w);
				// The threads were read before the delete; afterwards the rows are gone and their
				// thread ids could no longer be found.
				count = db.delete(TABLE_MESSAGE, w.sel, w.args);
				for (Long th : threads) {
					updateThread(db, th);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			if (count > 0) {
				for (Long th : threads) {
					notifyThreads(th);
				}
			}
			return count;
		}
		default:
			throw new IllegalArgumentException("Cannot delete " + uri);
		}
		// Only thread-table deletions reach this point, and they notify the thread lists alone.
		if (count > 0) {
			notifyThreads(null);
		}
		return count;
	}

	/** Deletes the threads that match and all their messages; returns the threads deleted. */
	private int deleteThreads(SQLiteDatabase db, Where w) {
		int count;
		db.beginTransaction();
		try {
			// Reads the matching ids with the same selection that deletes the threads below, so
			// exactly those threads lose their messages.
			Cursor c = db.query(TABLE_THREADS, new String[] { QThread._ID }, w.sel, w.args, null, null, null);
			try {
				while (c.moveToNext()) {
					db.delete(TABLE_MESSAGE, QThread.MessageSQL.thread_id + "=?", new String[] { c.getString(0) });
				}
			} finally {
				c.close();
			}
			// The count covers thread rows only; deleted messages are not included. One
			// transaction keeps messages and threads from being removed apart.
			count = db.delete(TABLE_THREADS, w.sel, w.args);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return count;
	}

	/** The distinct threads of the messages that match. */
	private Long[] threadsOf(SQLiteDatabase db, Where w) {
		HashSet<Long> ids = new HashSet<Long>();
		// DISTINCT plus the HashSet yields each thread once; messages with a null thread_id are
		// skipped.
		Cursor c = db.query(true, TABLE_MESSAGE, new String[] { QThread.MessageSQL.thread_id }, w.sel, w.args, null,
				null, null, null);
		try {
			while (c.moveToNext()) {
				if (!c.isNull(0)) {
					ids.add(c.getLong(0));
				}
			}
		} finally {
			c.close();
		}
		return ids.toArray(new Long[ids.size()]);
	}

	/**
	 * Recomputes the thread's statistics from its messages: the count without drafts, snippet
	 * and time of the newest row, unread when an incoming message is unread, error when a
	 * message failed.
	 */
	private void updateThread(SQLiteDatabase db, long threadId) {
		String[] args = { String.valueOf(threadId) };
		ContentValues v = new ContentValues();
		// Drafts are left out of msgcount.
		v.put(QThread.msgcount, DatabaseUtils.queryNumEntries(db, TABLE_MESSAGE,
				QThread.MessageSQL.thread_id + "=? AND " + NOT_DRAFT, args));
		// This query has no draft filter, so a draft that is the newest row becomes the snippet
		// and sets updatetime. Ties on date go to the higher _id.
		Cursor c = db.query(TABLE_MESSAGE, new String[] { QThread.MessageSQL.body, QThread.MessageSQL.date },
				QThread.MessageSQL.thread_id + "=?", args, null, null,
				QThread.MessageSQL.date + " DESC, " + QThread.MessageSQL._ID + " DESC", "1");
		try {
			if (c.moveToFirst()) {
				v.put(QThread.snippet, c.getString(0));
				v.put(QThread.updatetime, c.getLong(1));
			} else {
				// An empty thread gets an empty snippet, but updatetime keeps its old value.
				v.put(QThread.snippet, "");
			}
		} finally {
			c.close();
		}
		long unread = DatabaseUtils.queryNumEntries(db, TABLE_MESSAGE, QThread.MessageSQL.thread_id + "=? AND "
				+ QThread.MessageSQL.boxid + "=" + QThread.MessageSQL.MESSAGE_TYPE_INBOX + " AND "
				+ QThread.MessageSQL.read + "=0", args);
		// For example, a thread whose messages are two read inbox messages and one unread inbox
		// message gets read = 0; once that one is marked read, it gets read = 1.
		v.put(QThread.read, unread > 0 ? 0 : 1);
		long failed = DatabaseUtils.queryNumEntries(db, TABLE_MESSAGE, QThread.MessageSQL.thread_id + "=? AND "
				+ QThread.MessageSQL.boxid + "=" + QThread.MessageSQL.MESSAGE_TYPE_FAILED, args);
		v.put(QThread.error, failed > 0 ? 1 : 0);
		db.update(TABLE_THREADS, v, QThread._ID + "=?", args);
	}

	/**
	 * The thread of these recipients and conversation type (query parameters recipient,
	 * convertiontype and owner), created with its member addresses when there is none yet.
	 */
	private Cursor getOrCreateThread(Uri uri) {
		List<String> recipients = uri.getQueryParameters("recipient");
		String type = uri.getQueryParameter("convertiontype");
		// A thread type that is not numeric throws NumberFormatException, and no thread or address
		// is written.
		int convtype = TextUtils.isEmpty(type) ? QThread.CONTYPE_MMSFREE : Integer.parseInt(type);
		String owner = uri.getQueryParameter("owner");
		SQLiteDatabase db = mHelper.getWritableDatabase();
		long threadId = -1;
		boolean created = false;
		db.beginTransaction();
		try {
			// A sorted set gives one key for one set of members: address ids 12 and 4, in either
			// order or repeated, always join to "4,12".
			TreeSet<Long> ids = new TreeSet<Long>();
			for (String r : recipients) {
				if (!TextUtils.isEmpty(r)) {
					ids.add(getOrCreateAddressId(db, r.trim()));
				}
			}
			// With no non-empty recipient, threadId stays -1 and the cursor returned is empty.
			if (!ids.isEmpty()) {
				String recipientIds = TextUtils.join(",", ids);
				// The thread is matched on the exact joined string and the conversation type, so
				// the same members in another type get their own thread.
				Cursor c = db.query(TABLE_THREADS, new String[] { QThread._ID },
						QThread.recipient_ids + "=? AND " + QThread.convtype + "=?",
						new String[] { recipientIds, String.valueOf(convtype) }, null, null, null);
				try {
					if (c.moveToFirst()) {
						threadId = c.getLong(0);
					}
				} finally {
					c.close();
				}
				if (threadId < 0) {
					long now = System.currentTimeMillis();
					ContentValues v = new ContentValues();
					v.put(QThread.recipient_ids, recipientIds);
					v.put(QThread.convtype, convtype);
					v.put(QThread.createtime, now);
					v.put(QThread.updatetime, now);
					v.put(QThread.snippet, "");
					if (!TextUtils.isEmpty(owner)) {
						// The owner text goes into an INTEGER column; SQLite's type affinity
						// stores numeric text there as a number.
						v.put(QThread.ownerid, owner);
					}
					threadId = db.insert(TABLE_THREADS, null, v);
					created = true;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (created) {
			notifyThreads(null);
		}
		MatrixCursor result = new MatrixCursor(new String[] { QThread._ID });
		// Only a positive id is returned; a failed insert (-1) gives an empty cursor.
		if (threadId > 0) {
			result.addRow(new Object[] { threadId });
		}
		return result;
	}

	/**
	 * The member row of this address (a phone number, or the temp-account prefix and an account),
	 * created with its account when missing. A row still without account takes it once known.
	 */
	private long getOrCreateAddressId(SQLiteDatabase db, String address) {
		long account = accountOf(address);
		// Matching is on the trimmed address text exactly, so two spellings of one number make two
		// rows.
		Cursor c = db.query(TABLE_ADDRESSES, new String[] { QThread.MapAddressesColumns._ID,
				QThread.MapAddressesColumns.ECALL_ACCOUNT }, QThread.MapAddressesColumns.PHONE + "=?",
				new String[] { address }, null, null, null);
		try {
			if (c.moveToFirst()) {
				long id = c.getLong(0);
				// An existing row whose account is unknown (0 or below) takes the account as soon
				// as the address yields one.
				if (c.getLong(1) <= 0 && account > 0) {
					ContentValues v = new ContentValues();
					v.put(QThread.MapAddressesColumns.ECALL_ACCOUNT, account);
					db.update(TABLE_ADDRESSES, v, QThread.MapAddressesColumns._ID + "=?", new String[] { String.valueOf(id) });
				}
				return id;
			}
		} finally {
			c.close();
		}
		ContentValues v = new ContentValues();
		v.put(QThread.MapAddressesColumns.ECALL_ACCOUNT, account);
		v.put(QThread.MapAddressesColumns.PHONE, address);
		return db.insert(TABLE_ADDRESSES, null, v);
	}

	private long accountOf(String address) {
		// An address beginning with the temp-account prefix from resources carries its account
		// after the prefix; a suffix that is not numeric gives -1.
		String prefix = getContext().getString(R.string.msg_prefix_temp_account);
		if (!TextUtils.isEmpty(prefix) && address.startsWith(prefix)) {
			try {
				return Long.parseLong(address.substring(prefix.length()));
			} catch (NumberFormatException e) {
				return -1;
			}
		}
		// Any other address gets its account from NetUtils.getAccount.
		return NetUtils.getAccount(address);
	}

	/** Selection on messages: one message, one box, or one thread's messages. */
	private static Where messWhere(Uri uri, String selection, String[] selectionArgs) {
		Where w = new Where(selection, selectionArgs);
		// Plain mess adds no condition, so the caller's selection alone decides which messages
		// match.
		switch (sMatcher.match(uri)) {
		case MESS_ID:
			return w.and(QThread.MessageSQL._ID + "=?", uri.getLastPathSegment());
		case MESS_INBOX:
			return w.and(QThread.MessageSQL.boxid + "=?", String.valueOf(QThread.MessageSQL.MESSAGE_TYPE_INBOX));
		case MESS_OUTBOX:
			return w.and(QThread.MessageSQL.boxid + "=?", String.valueOf(QThread.MessageSQL.MESSAGE_TYPE_OUTBOX));
		case CONV_MESS_ID:
		case CONV_MESS_DRAFT_ID:
			return w.and(QThread.MessageSQL.thread_id + "=?", uri.getLastPathSegment());
		default:
			return w;
		}
	}

	/** Adds the thread_type query parameter (a conversation type) to a selection on threads. */
	private static Where threadTypeWhere(Uri uri, Where w) {
		String type = uri.getQueryParameter("thread_type");
		// The type is bound as an argument rather than pasted into the SQL; without the parameter,
		// threads of all types match.
		return TextUtils.isEmpty(type) ? w : w.and(QThread.convtype + "=?", type);
	}

	/** Tells the observers of the thread list, and of the thread's messages when given. */
	private void notifyThreads(Long threadId) {
		ContentResolver cr = getContext().getContentResolver();
		if (threadId != null) {
			// The thread's message URI is signalled first, then both thread-list URIs.
			cr.notifyChange(ContentUris.withAppendedId(ConvMess_CONTENT_URI, threadId), null);
		}
		cr.notifyChange(THREADS_NOTIFY_URI, null);
		cr.notifyChange(THREAD_TABLE_NOTIFY_URI, null);
	}

	/** A selection with its arguments, to which conditions with parameters are added. */
	private static class Where {
		/**
		 * null means no condition, which makes the query or update match every row.
		 */
		String sel;
		String[] args;

		Where(String selection, String[] selectionArgs) {
			// An empty selection becomes null, so the first and() stores its condition with no
			// parentheses around it.
			sel = TextUtils.isEmpty(selection) ? null : selection;
			args = selectionArgs;
		}

		Where and(String condition, String... moreArgs) {
			// Parentheses keep an OR in the caller's selection from escaping. For example, "a=1 OR
			// b=2" plus "_id=?" becomes "(a=1 OR b=2) AND _id=?".
			sel = sel == null ? condition : "(" + sel + ") AND " + condition;
			// Conditions with no placeholder, such as NOT_DRAFT or the obsolete subquery, leave
			// args unchanged. Otherwise new arguments go after the caller's, matching the order of
			// the '?' marks.
			if (moreArgs.length > 0) {
				List<String> all = new ArrayList<String>();
				if (args != null) {
					all.addAll(Arrays.asList(args));
				}
				all.addAll(Arrays.asList(moreArgs));
				args = all.toArray(new String[all.size()]);
			}
			return this;
		}
	}
}
