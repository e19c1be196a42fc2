/*
 * Holds only constants, apart from checkNew. The strings are column names of the platform's
 * providers, and the nested URIs are built from their parent's CONTENT_URI. Sms and Mms inherit
 * the shared columns from BaseMmsColumns, so Sms.DATE and Mms.DATE are the same "date". Code in
 * this package reads and writes these names through SqliteWrapper; for example, SmsMessageSender
 * stores TYPE values from Sms, and RetryScheduler updates the PendingMessages columns.
 */
package com.galtedex.coshipdialer.mms.transaction;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * The app's view of the platform's message store: the URIs and columns of the SMS, MMS and
 * combined (mms-sms) tables. A SIM column name is null where this platform's store keeps no
 * per-slot column.
 */
public final class Telephony {

	private Telephony() {
	}

	/** Columns shared by the SMS and MMS tables. */
	public interface BaseMmsColumns {
		/**
		 * Inherited by Sms and Mms, so each can name these columns directly.
		 */
		String _ID = "_id";
		String THREAD_ID = "thread_id";
		String DATE = "date";
		String READ = "read";
		String SEEN = "seen";
		String LOCKED = "locked";
	}

	public static final class Sms implements BaseMmsColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://sms");

		public static final String TYPE = "type";
		public static final String ADDRESS = "address";
		public static final String PERSON = "person";
		public static final String DATE_SENT = "date_sent";
		public static final String STATUS = "status";
		public static final String SUBJECT = "subject";
		public static final String BODY = "body";
		public static final String PROTOCOL = "protocol";
		public static final String SERVICE_CENTER = "service_center";
		public static final String ERROR_CODE = "error_code";
		public static final String REPLY_PATH_PRESENT = "reply_path_present";
		/** The platform's SMS table has no SIM slot column. */
		public static final String SIM_ID = null;

		/**
		 * Values of the TYPE column: SmsMessageSender writes OUTBOX (4) when resending, FAILED (5)
		 * on a failed part and SENT (2) after the last part.
		 */
		public static final int MESSAGE_TYPE_ALL = 0;
		public static final int MESSAGE_TYPE_INBOX = 1;
		public static final int MESSAGE_TYPE_SENT = 2;
		public static final int MESSAGE_TYPE_DRAFT = 3;
		public static final int MESSAGE_TYPE_OUTBOX = 4;
		public static final int MESSAGE_TYPE_FAILED = 5;
		public static final int MESSAGE_TYPE_QUEUED = 6;

		/**
		 * STATUS_NONE is written to every new outbox row.
		 */
		public static final int STATUS_NONE = -1;
		public static final int STATUS_COMPLETE = 0;
		public static final int STATUS_PENDING = 32;
		public static final int STATUS_FAILED = 64;

		private Sms() {
		}

		public static final class Inbox {
			public static final Uri CONTENT_URI = Uri.parse("content://sms/inbox");
		}

		public static final class Sent {
			public static final Uri CONTENT_URI = Uri.parse("content://sms/sent");
		}

		public static final class Draft {
			public static final Uri CONTENT_URI = Uri.parse("content://sms/draft");
		}

		public static final class Outbox {
			public static final Uri CONTENT_URI = Uri.parse("content://sms/outbox");
		}

		public static final class Conversations {
			public static final Uri CONTENT_URI = Uri.parse("content://sms/conversations");
		}
	}

	public static final class Mms implements BaseMmsColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://mms");
		public static final Uri REPORT_REQUEST_URI = Uri.withAppendedPath(CONTENT_URI, "report-request");

		/**
		 * Takes the MESSAGE_BOX_ values listed further down.
		 */
		public static final String MESSAGE_BOX = "msg_box";
		public static final String MESSAGE_TYPE = "m_type";
		public static final String MESSAGE_ID = "m_id";
		public static final String SUBJECT = "sub";
		public static final String SUBJECT_CHARSET = "sub_cs";
		public static final String CONTENT_TYPE = "ct_t";
		public static final String CONTENT_LOCATION = "ct_l";
		public static final String EXPIRY = "exp";
		public static final String MESSAGE_CLASS = "m_cls";
		public static final String MESSAGE_SIZE = "m_size";
		public static final String PRIORITY = "pri";
		public static final String READ_REPORT = "rr";
		public static final String DELIVERY_REPORT = "d_rpt";
		/**
		 * SendTransaction writes the M-Send.conf status and the MMSC's message id to these
		 * columns.
		 */
		public static final String RESPONSE_STATUS = "resp_st";
		public static final String STATUS = "st";
		public static final String TRANSACTION_ID = "tr_id";
		public static final String MMS_VERSION = "v";
		public static final String READ_STATUS = "read_status";
		public static final String DATE_SENT = "date_sent";

		public static final int MESSAGE_BOX_ALL = 0;
		public static final int MESSAGE_BOX_INBOX = 1;
		public static final int MESSAGE_BOX_SENT = 2;
		public static final int MESSAGE_BOX_DRAFTS = 3;
		public static final int MESSAGE_BOX_OUTBOX = 4;

		private Mms() {
		}

		public static final class Inbox {
			public static final Uri CONTENT_URI = Uri.parse("content://mms/inbox");
		}

		public static final class Sent {
			public static final Uri CONTENT_URI = Uri.parse("content://mms/sent");
		}

		public static final class Draft {
			/**
			 * The MMS draft path is "drafts", while the SMS one is "draft".
			 */
			public static final Uri CONTENT_URI = Uri.parse("content://mms/drafts");
		}

		public static final class Outbox {
			public static final Uri CONTENT_URI = Uri.parse("content://mms/outbox");
		}

		/** Address rows of a message: content://mms/ID/addr. */
		public static final class Addr {
			public static final String MSG_ID = "msg_id";
			public static final String CONTACT_ID = "contact_id";
			public static final String ADDRESS = "address";
			public static final String TYPE = "type";
			public static final String CHARSET = "charset";
		}

		/** Part rows of a message: content://mms/ID/part, and content://mms/part/PARTID. */
		public static final class Part {
			public static final String MSG_ID = "mid";
			public static final String SEQ = "seq";
			public static final String CONTENT_TYPE = "ct";
			public static final String NAME = "name";
			public static final String CHARSET = "chset";
			public static final String FILENAME = "fn";
			public static final String CONTENT_DISPOSITION = "cd";
			public static final String CONTENT_ID = "cid";
			public static final String CONTENT_LOCATION = "cl";
			public static final String _DATA = "_data";
			public static final String TEXT = "text";
		}

		/** Send times of MMS, for the rate limit: content://mms/rate. */
		public static final class Rate {
			public static final Uri CONTENT_URI = Uri.withAppendedPath(Mms.CONTENT_URI, "rate");
			public static final String SENT_TIME = "sent_time";
		}
	}

	public static final class MmsSms {
		/**
		 * Every mms-sms sub-URI below is appended to this one.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://mms-sms/");
		public static final Uri CONTENT_CONVERSATIONS_URI = Uri.parse("content://mms-sms/conversations");
		public static final Uri CONTENT_UNDELIVERED_URI = Uri.parse("content://mms-sms/undelivered");
		public static final Uri CONTENT_DRAFT_URI = Uri.parse("content://mms-sms/draft");

		public static final String TYPE_DISCRIMINATOR_COLUMN = "transport_type";

		/**
		 * Transient types are 1 to 4 and permanent ones 10 to 12. RetryScheduler writes
		 * MMS_PROTO_TRANSIENT while retries remain and GENERIC_PERMANENT once they run out.
		 */
		public static final int ERR_TYPE_GENERIC = 1;
		public static final int ERR_TYPE_SMS_PROTO_TRANSIENT = 2;
		public static final int ERR_TYPE_MMS_PROTO_TRANSIENT = 3;
		public static final int ERR_TYPE_TRANSPORT_FAILURE = 4;
		public static final int ERR_TYPE_GENERIC_PERMANENT = 10;
		public static final int ERR_TYPE_SMS_PROTO_PERMANENT = 11;
		public static final int ERR_TYPE_MMS_PROTO_PERMANENT = 12;

		private MmsSms() {
		}

		/** The MMS retry queue: content://mms-sms/pending. */
		public static final class PendingMessages {
			public static final Uri CONTENT_URI = Uri.withAppendedPath(MmsSms.CONTENT_URI, "pending");
			public static final String _ID = "_id";
			public static final String PROTO_TYPE = "proto_type";
			public static final String MSG_ID = "msg_id";
			public static final String MSG_TYPE = "msg_type";
			public static final String ERROR_TYPE = "err_type";
			public static final String ERROR_CODE = "err_code";
			/**
			 * RETRY_INDEX counts failed tries; DUE_TIME holds the epoch milliseconds at which the
			 * retry alarm is set.
			 */
			public static final String RETRY_INDEX = "retry_index";
			public static final String DUE_TIME = "due_time";
			public static final String LAST_TRY = "last_try";
			/** The platform's pending table has no SIM slot column. */
			public static final String SIM_ID = null;
		}
	}

	public static final class Threads {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(MmsSms.CONTENT_URI, "conversations");
		public static final Uri OBSOLETE_THREADS_URI = Uri.withAppendedPath(CONTENT_URI, "obsolete");

		public static final String MESSAGE_COUNT = "message_count";
		public static final String RECIPIENT_IDS = "recipient_ids";
		public static final String SNIPPET = "snippet";
		public static final String HAS_ATTACHMENT = "has_attachment";
		public static final String ERROR = "error";

		private Threads() {
		}
	}

	/** Numbers behind the recipient ids of a thread: content://mms-sms/canonical-addresses. */
	public static final class CanonicalAddresses {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(MmsSms.CONTENT_URI, "canonical-addresses");
		public static final String ADDRESS = "address";

		private CanonicalAddresses() {
		}
	}

	/**
	 * True when the thread holds no message yet, or no such thread exists: it has just been
	 * made for the conversation being opened.
	 */
	public static boolean checkNew(Context context, long threadId) {
		// A non-positive id counts as new without any query.
		if (threadId <= 0) {
			return true;
		}
		Uri uri = Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build();
		Cursor c = SqliteWrapper.query(context, context.getContentResolver(), uri,
				new String[] { Threads.MESSAGE_COUNT }, "_id=?", new String[] { String.valueOf(threadId) }, null);
		if (c == null) {
			// A failed query also counts as new.
			return true;
		}
		try {
			// Reads MESSAGE_COUNT: no matching row or a count of 0 gives true, while a count of 3,
			// for example, gives false.
			return !c.moveToFirst() || c.getInt(0) == 0;
		} finally {
			c.close();
		}
	}
}
