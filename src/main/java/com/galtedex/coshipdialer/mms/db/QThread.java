/*
 * Names the threads, message and canonical_addresses columns and the content URIs of the app's own
 * message provider, and wraps two provider calls. getOrCreateThreadId turns a semicolon-separated
 * recipient list into a threadID query and returns the id the provider answers with, throwing when
 * none comes back. deleteMemberInGroup removes one id from a thread's comma-separated
 * recipient_ids and writes the result back.
 */
package com.galtedex.coshipdialer.mms.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.galtedex.coshipdialer.mms.transaction.SqliteWrapper;

import java.util.ArrayList;
import java.util.Arrays;

public class QThread {
	private final static String TAG = QThread.class.getSimpleName();

	public static final String TABLE_THREADS = "threads";

	public static final String _ID = "_id";

	public static final String convtype = "convtype";
	public static final String snippet = "snippet";
	public static final String snippet_cs = "snippet_cs";

	public static final String read = "read";

	public static final String ownerid = "ownerid";

	public static final String mute = "mute";

	public static final String msgcount = "msgcount";

	public static final String name = "name";

	public static final String capacity = "capacity";

	public static final String createtime = "createtime";

	public static final String updatetime = "updatetime";
	public static final String sid = "sid";

	public static final String error = "error";

	public static final String recipient_ids = "recipient_ids";
	/**
	 * for mark
	 */
	public static final String mark1 = "mark1";
	/**
	 * for mark
	 */
	public static final String mark2 = "mark2";

	public static final int CONTYPE_MMSFREE = 0;
	public static final int CONTYPE_PHONECHAT = 1;
	public static final int CONTYPE_MMSCHAT = 2;
	public static final int CONTYPE_ROBOT = 3;

	public static final int DEFAULT_CAPACITY = 30;
	/**
	 * Used as a regex in String.split; ";" has no special meaning there.
	 */
	public static final CharSequence splitchar = ";";

	public static final Uri ConvMess_Draft = Uri.parse("content://com.galtedex.coshipdialer.mms/conversations-mess/draft/");
	public static final Uri CONTENT_URI_FORMESS = QunMMsProvider.ConvMess_CONTENT_URI;
	/**
	 * These URIs hang off QunMMsProvider.CONTENT_URI, so changing that base moves them all
	 * together.
	 */
	public static final Uri CONTENT_URI = Uri.withAppendedPath(QunMMsProvider.CONTENT_URI, "conversations");
	public static final Uri MEMBER_URI = Uri.withAppendedPath(QunMMsProvider.CONTENT_URI, "canonical_addresses");

	private static final Uri THREAD_ID_CONTENT_URI = Uri.withAppendedPath(QunMMsProvider.CONTENT_URI, "threadID");

	public static final Uri THREAD_URI = Uri.withAppendedPath(QunMMsProvider.CONTENT_URI, "threads");

	private static final String[] ID_PROJECTION = { BaseColumns._ID };
	public static final Uri OBSOLETE_THREADS_URI = Uri.withAppendedPath(CONTENT_URI, "obsolete");

	public static long getOrCreateThreadId(Context context, String allRecipient, int ctype) {
		// Passes no owner, so the owner parameter is left off the query.
		return getOrCreateThreadId(context, allRecipient, ctype, null);
	}

	public static long getOrCreateThreadId(Context context, String allRecipient, int ctype, String owner) {
		Uri.Builder uriBuilder = THREAD_ID_CONTENT_URI.buildUpon();
		// For "111;222" and ctype 1 the query becomes
		// ?recipient=111&recipient=222&convertiontype=1, one recipient parameter per number.
		String[] arr = allRecipient.split(QThread.splitchar.toString());
		for (String recipient : arr) {
			uriBuilder.appendQueryParameter("recipient", recipient);
		}
		uriBuilder.appendQueryParameter("convertiontype", "" + ctype);

		// A null or empty owner is omitted rather than sent as an empty value.
		if (!TextUtils.isEmpty(owner))
			uriBuilder.appendQueryParameter("owner", owner);

		Uri uri = uriBuilder.build();
		Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(), uri, ID_PROJECTION, null,
				null, null);

		if (cursor != null) {
			try {
				// Only the first column of the first row is read; any extra rows are ignored.
				if (cursor.moveToFirst()) {
					return cursor.getLong(0);
				} else {
					android.util.Log.e(TAG, "getOrCreateThreadId returned no rows!");
				}
			} finally {
				// Runs on the return path too, so the cursor is closed whether a row was found or
				// not.
				cursor.close();
			}
		}

		android.util.Log.e(TAG, "getOrCreateThreadId failed with uri " + uri.toString());
		// Reached when the query gives a null cursor or no rows; callers get an exception, never a
		// sentinel id.
		throw new IllegalArgumentException("Unable to find or allocate a thread ID.");
	}

	public interface MessageSQL extends BaseColumns {
		public static final String TABLE_NAME = "message";
		/**
		 * Box codes numbered 0 to 7; the sent code 2 and draft code 3 equal the type values
		 * WorkingMessage writes and deletes in the system SMS store.
		 */
		public static final int MESSAGE_TYPE_ALL = 0;
		public static final int MESSAGE_TYPE_INBOX = 1;
		public static final int MESSAGE_TYPE_SENT = 2;
		public static final int MESSAGE_TYPE_DRAFT = 3;
		public static final int MESSAGE_TYPE_OUTBOX = 4;
		public static final int MESSAGE_TYPE_FAILED = 5;
		public static final int MESSAGE_TYPE_QUEUED = 6;
		public static final int MESSAGE_TYPE_SEARCH  = 7;
		public static final Uri CONTENT_URI = Uri.parse("content://com.galtedex.coshipdialer.mms/mess/");

		public static final Uri CONTENT_URI_OUTBOX = Uri.parse("content://com.galtedex.coshipdialer.mms/mess/outbox");
		public static final Uri CONTENT_URI_INBOX = Uri.parse("content://com.galtedex.coshipdialer.mms/mess/inbox");

		public static final String date = "date";

		public static final String address = "address";

		public static final String date_sent = "date_sent";

		public static final String thread_id = "thread_id";

		public static final String read = "read";

		public static final String seen = "seen";

		public static final String error_code = "error_code";

		public static final String boxid = "boxid";

		public static final String status = "status";

		public static final String emojitype = "emojitype";

		public static final String type = "type";

		public static final String body = "body";

		public static final String convtype = "convtype";
		/**
		 * for mark
		 */
		public static final String mark1 = "mark1";
		/**
		 * for mark
		 */
		public static final String mark2 = "mark2";
		public static final String mark3 = "mark3";
		public static final String originurl = "originurl";

		public static final String thumbnailurl = "thumbnailurl";

		public static final String voiceurl = "voiceurl";

		public static final Integer One = 1;

		public static final Integer SOUND_READ = 0;
		public static final Integer SOUND_UNREAD = 1;

		public static final Integer EMO_GIF = 2;
		public static final Integer EMO_PNG = 1;

	}

	public interface MapAddressesColumns extends BaseColumns {
		public static final String TABLE_NAME = "canonical_addresses";
		public static final String ECALL_ACCOUNT = "address";
		public static final String PHONE = "phone";

		/**
		 * These indexes match positions in MEMBER_PROJECTION, with _id at 0, address at 1 and
		 * phone at 2, so reordering the array means updating them.
		 */
		public static int index_ECALL_ACCOUNT = 1;
		public static int INDEX_PHONE = 2;
		public static String[] MEMBER_PROJECTION = { BaseColumns._ID, ECALL_ACCOUNT, PHONE };
	}

	public static void deleteMemberInGroup(Context context, long threadID, long rid, String rids) {
		ContentValues ContentVal = new ContentValues();
		// Built from an exact split on commas, so an entry such as " 7" with a space would not
		// match rid 7.
		ArrayList<String> array = new ArrayList<String>(Arrays.asList(rids.split(",")));
		// remove(Object) drops only the first entry equal to rid's string; for rids "3,7,9" and
		// rid 7 the list becomes 3 and 9. If rid is absent the list is unchanged and the same
		// string is written back.
		array.remove(String.valueOf(rid));
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < array.size(); i++) {
			// Commas go only between entries, giving "3,9" with no trailing separator.
			if (i != 0) {
				buffer.append(',');
			}
			buffer.append(array.get(i));
		}
		ContentVal.put(QThread.recipient_ids, buffer.toString());
		// Updates the threads row whose _id is threadID through THREAD_URI, binding the id as an
		// argument.
		context.getContentResolver().update(QThread.THREAD_URI, ContentVal, "_id=?", new String[] { threadID + "" });
	}
}
