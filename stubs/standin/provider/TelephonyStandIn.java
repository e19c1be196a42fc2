// Stand-in for Android's SMS/MMS providers (authorities sms, mms and mms-sms), which Robolectric
// doesn't have: a plain ContentProvider over one in-memory SQLite database with the tables of
// Android's message store - sms, pdu (MMS) with their addr and part rows, threads,
// canonical_addresses, pending_msgs and rate - and the URIs of them that the app reads and
// writes. As on Android, a message's thread is kept in step with its messages (date, snippet,
// count, read, error, attachment) and goes when its last message goes, an SMS stored without a
// thread gets the one of its address, and MMS waiting to be sent or fetched are queued in
// pending_msgs.
package standin.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.Telephony.Mms;
import android.provider.Telephony.MmsSms;
import android.provider.Telephony.Sms;
import android.provider.Telephony.Threads;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * URIs:
 * <ul>
 * <li>content://sms, sms/#: query, insert, update, delete; sms/inbox, sent, draft, outbox: the
 * same for messages of that type (an insert takes the type when the values have none), and
 * sms/BOX/# for one message; sms/conversations/#: the messages of a thread (query, delete). An
 * insert gets the time as its date when it has none, the thread of its address when it has no
 * thread, is marked read unless it goes to the inbox, and a draft replaces the thread's draft.</li>
 * <li>content://mms, mms/#, mms/inbox, sent, drafts, outbox (and BOX/#): query, insert (into the
 * box), update, delete; mms/#/addr and mms/#/part: query, insert; mms/part/#: query, update,
 * delete, and open as a file (the part's data); mms/rate: query, insert.</li>
 * <li>content://mms-sms/conversations (the threads, ?simple=true or not): query;
 * conversations/#: the thread's messages, SMS and MMS in one list with transport_type 'sms' or
 * 'mms' (query; drafts left out, oldest first unless sorted otherwise), update and delete of its
 * messages; conversations/obsolete: delete threads without messages; canonical-addresses: query;
 * threadID?recipient=A&amp;recipient=B: the id of the thread of those recipients, made when there
 * is none; pending?protocol=sms|mms: query, update.</li>
 * </ul>
 * Changes to SMS are notified on content://sms, to MMS on content://mms, and both and thread
 * changes on content://mms-sms/conversations (Robolectric's resolver tells only the observers at
 * or above the URI notified).
 */
public class TelephonyStandIn extends ContentProvider {
    /**
     * An in-memory SQLite copy of Android's SMS/MMS store that register() puts with Robolectric's
     * resolver in place of the platform's providers. Each call maps its URI through MATCHER to a
     * code, and target() turns most codes into a table plus the rows the URI names, which the
     * caller's selection then narrows. Inserts, updates and deletes run in one transaction that
     * gathers the threads they touch and recomputes them with updateThread after the rows change,
     * before observers are notified. An SMS insert with an address but no thread gets one from
     * getOrCreateThreadId. The schema's triggers keep the pending queue, and view_messages gives
     * SMS and MMS as one list.
     */
    public static final String AUTHORITY_SMS = "sms";
    public static final String AUTHORITY_MMS = "mms";
    public static final String AUTHORITY_MMS_SMS = "mms-sms";

    /** Registers a new, empty stand-in for sms, mms and mms-sms with Robolectric's resolver. */
    public static TelephonyStandIn register() {
        return StandInHost.register(TelephonyStandIn.class,
                AUTHORITY_SMS + ";" + AUTHORITY_MMS + ";" + AUTHORITY_MMS_SMS);
    }

    private static final Uri CONVERSATIONS_URI = Uri.parse("content://mms-sms/conversations");

    private static final int SMS_ALL = 1;
    private static final int SMS_ALL_ID = 2;
    private static final int SMS_INBOX = 3;
    private static final int SMS_SENT = 4;
    private static final int SMS_DRAFT = 5;
    private static final int SMS_OUTBOX = 6;
    private static final int SMS_BOX_ID = 7;
    private static final int SMS_CONVERSATIONS_ID = 8;
    private static final int MMS_ALL = 20;
    private static final int MMS_ALL_ID = 21;
    private static final int MMS_INBOX = 22;
    private static final int MMS_SENT = 23;
    private static final int MMS_DRAFTS = 24;
    private static final int MMS_OUTBOX = 25;
    private static final int MMS_BOX_ID = 26;
    private static final int MMS_MSG_ADDR = 27;
    private static final int MMS_MSG_PART = 28;
    private static final int MMS_PART_ID = 29;
    private static final int MMS_RATE = 30;
    private static final int CONVERSATIONS = 40;
    private static final int CONVERSATIONS_ID = 41;
    private static final int CONVERSATIONS_OBSOLETE = 42;
    private static final int CANONICAL_ADDRESSES = 43;
    private static final int THREAD_ID = 44;
    private static final int PENDING = 45;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(AUTHORITY_SMS, null, SMS_ALL);
        MATCHER.addURI(AUTHORITY_SMS, "#", SMS_ALL_ID);
        MATCHER.addURI(AUTHORITY_SMS, "inbox", SMS_INBOX);
        MATCHER.addURI(AUTHORITY_SMS, "sent", SMS_SENT);
        MATCHER.addURI(AUTHORITY_SMS, "draft", SMS_DRAFT);
        MATCHER.addURI(AUTHORITY_SMS, "outbox", SMS_OUTBOX);
        MATCHER.addURI(AUTHORITY_SMS, "inbox/#", SMS_BOX_ID);
        MATCHER.addURI(AUTHORITY_SMS, "sent/#", SMS_BOX_ID);
        MATCHER.addURI(AUTHORITY_SMS, "draft/#", SMS_BOX_ID);
        MATCHER.addURI(AUTHORITY_SMS, "outbox/#", SMS_BOX_ID);
        MATCHER.addURI(AUTHORITY_SMS, "conversations/#", SMS_CONVERSATIONS_ID);
        MATCHER.addURI(AUTHORITY_MMS, null, MMS_ALL);
        MATCHER.addURI(AUTHORITY_MMS, "#", MMS_ALL_ID);
        MATCHER.addURI(AUTHORITY_MMS, "inbox", MMS_INBOX);
        MATCHER.addURI(AUTHORITY_MMS, "sent", MMS_SENT);
        MATCHER.addURI(AUTHORITY_MMS, "drafts", MMS_DRAFTS);
        MATCHER.addURI(AUTHORITY_MMS, "outbox", MMS_OUTBOX);
        MATCHER.addURI(AUTHORITY_MMS, "inbox/#", MMS_BOX_ID);
        MATCHER.addURI(AUTHORITY_MMS, "sent/#", MMS_BOX_ID);
        MATCHER.addURI(AUTHORITY_MMS, "drafts/#", MMS_BOX_ID);
        MATCHER.addURI(AUTHORITY_MMS, "outbox/#", MMS_BOX_ID);
        MATCHER.addURI(AUTHORITY_MMS, "#/addr", MMS_MSG_ADDR);
        MATCHER.addURI(AUTHORITY_MMS, "#/part", MMS_MSG_PART);
        MATCHER.addURI(AUTHORITY_MMS, "part/#", MMS_PART_ID);
        MATCHER.addURI(AUTHORITY_MMS, "rate", MMS_RATE);
        MATCHER.addURI(AUTHORITY_MMS_SMS, "conversations", CONVERSATIONS);
        MATCHER.addURI(AUTHORITY_MMS_SMS, "conversations/obsolete", CONVERSATIONS_OBSOLETE);
        MATCHER.addURI(AUTHORITY_MMS_SMS, "conversations/#", CONVERSATIONS_ID);
        MATCHER.addURI(AUTHORITY_MMS_SMS, "canonical-addresses", CANONICAL_ADDRESSES);
        MATCHER.addURI(AUTHORITY_MMS_SMS, "threadID", THREAD_ID);
        MATCHER.addURI(AUTHORITY_MMS_SMS, "pending", PENDING);
    }

    /** The MMS kinds that are messages of a conversation: send request, notification, retrieved. */
    private static final String MMS_MESSAGE_TYPES = "m_type IN (128, 130, 132)";

    /** Its pending row's error for an SMS (proto_type 0) or MMS (1) row of the table. */
    private static String errType(String table, int protoType) {
        return "(SELECT err_type FROM pending_msgs WHERE pending_msgs.msg_id = " + table + "._id AND proto_type = "
                + protoType + ") AS err_type";
    }

    private static final String[] SCHEMA = {
        "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, person INTEGER,"
                + " date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0,"
                + " status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT,"
                + " service_center TEXT, locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0,"
                + " seen INTEGER DEFAULT 0)",
        "CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER,"
                + " date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0, m_id TEXT, sub TEXT,"
                + " sub_cs INTEGER, ct_t TEXT, ct_l TEXT, exp INTEGER, m_cls TEXT, m_type INTEGER, v INTEGER,"
                + " m_size INTEGER, pri INTEGER, rr INTEGER, rpt_a INTEGER, resp_st INTEGER, st INTEGER, tr_id TEXT,"
                + " retr_st INTEGER, retr_txt TEXT, retr_txt_cs INTEGER, read_status INTEGER, ct_cls INTEGER,"
                + " resp_txt TEXT, d_tm INTEGER, d_rpt INTEGER, locked INTEGER DEFAULT 0, seen INTEGER DEFAULT 0,"
                + " text_only INTEGER DEFAULT 0)",
        "CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, contact_id INTEGER,"
                + " address TEXT, type INTEGER, charset INTEGER)",
        "CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT,"
                + " name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, ctt_s INTEGER, ctt_t TEXT,"
                + " _data TEXT, text TEXT)",
        "CREATE TABLE rate (sent_time INTEGER)",
        "CREATE TABLE pending_msgs (_id INTEGER PRIMARY KEY AUTOINCREMENT, proto_type INTEGER, msg_id INTEGER,"
                + " msg_type INTEGER, err_type INTEGER, err_code INTEGER, retry_index INTEGER NOT NULL DEFAULT 0,"
                + " due_time INTEGER, last_try INTEGER)",
        "CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER DEFAULT 0,"
                + " message_count INTEGER DEFAULT 0, recipient_ids TEXT, snippet TEXT, snippet_cs INTEGER DEFAULT 0,"
                + " read INTEGER DEFAULT 1, archived INTEGER DEFAULT 0, type INTEGER DEFAULT 0,"
                + " error INTEGER DEFAULT 0, has_attachment INTEGER DEFAULT 0)",
        "CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)",
        // Android's triggers: a notification (130) or read report (135) is to be fetched or
        // sent, a send request (128) moved into the outbox (4) is to be sent
        "CREATE TRIGGER insert_mms_pending_on_insert AFTER INSERT ON pdu WHEN new.m_type = 130 OR new.m_type = 135"
                + " BEGIN INSERT INTO pending_msgs (proto_type, msg_id, msg_type, err_type, err_code, retry_index,"
                + " due_time) VALUES (1, new._id, new.m_type, 0, 0, 0, 0); END",
        "CREATE TRIGGER insert_mms_pending_on_update AFTER UPDATE ON pdu"
                + " WHEN new.m_type = 128 AND new.msg_box = 4 AND old.msg_box != 4"
                + " BEGIN INSERT INTO pending_msgs (proto_type, msg_id, msg_type, err_type, err_code, retry_index,"
                + " due_time) VALUES (1, new._id, new.m_type, 0, 0, 0, 0); END",
        "CREATE TRIGGER delete_mms_pending_on_update AFTER UPDATE ON pdu WHEN old.msg_box = 4 AND new.msg_box != 4"
                + " BEGIN DELETE FROM pending_msgs WHERE msg_id = new._id AND proto_type = 1; END",
        "CREATE VIEW view_messages AS"
                + " SELECT 'sms' AS transport_type, _id, thread_id, address, body, person, date, date_sent,"
                + " date AS normalized_date, read, seen, type, status, locked, error_code, subject, service_center,"
                + " protocol, reply_path_present, NULL AS sub, NULL AS sub_cs, NULL AS m_type, NULL AS msg_box,"
                + " NULL AS m_id, NULL AS ct_t, NULL AS ct_l, NULL AS tr_id, NULL AS m_size, NULL AS exp,"
                + " NULL AS m_cls, NULL AS pri, NULL AS d_rpt, NULL AS rr, NULL AS read_status, NULL AS st,"
                + " NULL AS resp_st, NULL AS retr_st, NULL AS text_only, " + errType("sms", 0) + " FROM sms"
                + " UNION ALL"
                + " SELECT 'mms', _id, thread_id, NULL, NULL, NULL, date, date_sent, date * 1000, read, seen, NULL,"
                + " NULL, locked, NULL, NULL, NULL, NULL, NULL, sub, sub_cs, m_type, msg_box, m_id, ct_t, ct_l, tr_id,"
                + " m_size, exp, m_cls, pri, d_rpt, rr, read_status, st, resp_st, retr_st, text_only, "
                + errType("pdu", 1) + " FROM pdu",
    };

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : SCHEMA) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public void shutdown() {
        mHelper.close();
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
        case SMS_ALL:
        case SMS_INBOX:
        case SMS_SENT:
        case SMS_DRAFT:
        case SMS_OUTBOX:
        case SMS_CONVERSATIONS_ID:
            return "vnd.android.cursor.dir/sms";
        case SMS_ALL_ID:
        case SMS_BOX_ID:
            return "vnd.android.cursor.item/sms";
        case MMS_ALL:
        case MMS_INBOX:
        case MMS_SENT:
        case MMS_DRAFTS:
        case MMS_OUTBOX:
            return "vnd.android-dir/mms";
        case MMS_ALL_ID:
        case MMS_BOX_ID:
            return "vnd.android/mms";
        case CONVERSATIONS:
        case CONVERSATIONS_ID:
            return "vnd.android-dir/mms-sms";
        // MMS part URIs end here with null, whereas Android's MMS provider answers mms/part/# with
        // the part's own content type from its ct column.
        default:
            return null;
        }
    }

    /** The SMS type of an SMS box URI, 0 for others. */
    private static int smsType(int match) {
        switch (match) {
        case SMS_INBOX:
            return Sms.MESSAGE_TYPE_INBOX;
        case SMS_SENT:
            return Sms.MESSAGE_TYPE_SENT;
        case SMS_DRAFT:
            return Sms.MESSAGE_TYPE_DRAFT;
        case SMS_OUTBOX:
            return Sms.MESSAGE_TYPE_OUTBOX;
        default:
            return 0;
        }
    }

    /** The MMS box of an MMS box URI, 0 for others. */
    private static int mmsBox(int match) {
        switch (match) {
        case MMS_INBOX:
            return Mms.MESSAGE_BOX_INBOX;
        case MMS_SENT:
            return Mms.MESSAGE_BOX_SENT;
        case MMS_DRAFTS:
            return Mms.MESSAGE_BOX_DRAFTS;
        case MMS_OUTBOX:
            return Mms.MESSAGE_BOX_OUTBOX;
        default:
            return 0;
        }
    }

    /** The table, and the rows of it, that a URI stands for (the caller's selection apart). */
    private static final class Target {
        final String table;
        final String where;
        final String[] args;

        Target(String table, String where, String... args) {
            this.table = table;
            this.where = where;
            this.args = args.length == 0 ? null : args;
        }

        String where(String selection) {
            return DatabaseUtils.concatenateWhere(where, selection);
        }

        String[] args(String[] selectionArgs) {
            return StandInHost.appendArgs(args, selectionArgs);
        }
    }

    private static Target target(Uri uri, int match) {
        List<String> segments = uri.getPathSegments();
        switch (match) {
        case SMS_ALL:
            return new Target("sms", null);
        case SMS_ALL_ID:
            return new Target("sms", "_id=?", segments.get(0));
        case SMS_INBOX:
        case SMS_SENT:
        case SMS_DRAFT:
        case SMS_OUTBOX:
            return new Target("sms", "type=?", String.valueOf(smsType(match)));
        case SMS_BOX_ID:
            return new Target("sms", "_id=?", segments.get(1));
        case SMS_CONVERSATIONS_ID:
            return new Target("sms", "thread_id=?", segments.get(1));
        case MMS_ALL:
            return new Target("pdu", null);
        case MMS_ALL_ID:
            return new Target("pdu", "_id=?", segments.get(0));
        case MMS_INBOX:
        case MMS_SENT:
        case MMS_DRAFTS:
        case MMS_OUTBOX:
            return new Target("pdu", "msg_box=?", String.valueOf(mmsBox(match)));
        case MMS_BOX_ID:
            return new Target("pdu", "_id=?", segments.get(1));
        case MMS_MSG_ADDR:
            return new Target("addr", "msg_id=?", segments.get(0));
        case MMS_MSG_PART:
            return new Target("part", "mid=?", segments.get(0));
        case MMS_PART_ID:
            return new Target("part", "_id=?", segments.get(1));
        case MMS_RATE:
            return new Target("rate", null);
        // The simple query parameter is not read, so mms-sms/conversations gives the rows of
        // threads with or without it; Android's provider gives the threads table only for
        // simple=true and otherwise one row per thread built from its newest message.
        case CONVERSATIONS:
            return new Target("threads", null);
        case CONVERSATIONS_ID:
            return new Target("view_messages", "thread_id=? AND ((transport_type='sms' AND type!=?)"
                    + " OR (transport_type='mms' AND msg_box!=? AND " + MMS_MESSAGE_TYPES + "))", segments.get(1),
                    String.valueOf(Sms.MESSAGE_TYPE_DRAFT), String.valueOf(Mms.MESSAGE_BOX_DRAFTS));
        case CANONICAL_ADDRESSES:
            return new Target("canonical_addresses", null);
        case PENDING: {
            String protocol = uri.getQueryParameter("protocol");
            if ("sms".equals(protocol)) {
                return new Target("pending_msgs", "proto_type=?", String.valueOf(MmsSms.SMS_PROTO));
            } else if ("mms".equals(protocol)) {
                return new Target("pending_msgs", "proto_type=?", String.valueOf(MmsSms.MMS_PROTO));
            }
            return new Target("pending_msgs", null);
        }
        default:
            // URIs that MATCHER lacks end here with IllegalArgumentException, including ones
            // Android's SMS provider answers, such as sms/conversations without an id.
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        SQLiteDatabase db = mHelper.getReadableDatabase();
        Uri notifyUri;
        if (match == THREAD_ID) {
            List<String> recipients = uri.getQueryParameters("recipient");
            MatrixCursor cursor = new MatrixCursor(new String[] { "_id" }, 1);
            if (!recipients.isEmpty()) {
                cursor.addRow(new Object[] { getOrCreateThreadId(recipients) });
            }
            return cursor;
        }
        Target target = target(uri, match);
        if (sortOrder == null) {
            if ("pdu".equals(target.table) || "sms".equals(target.table) || "threads".equals(target.table)) {
                sortOrder = "date DESC";
            } else if ("view_messages".equals(target.table)) {
                sortOrder = "normalized_date ASC";
            } else if ("part".equals(target.table)) {
                sortOrder = "seq";
            }
        }
        if ("sms".equals(target.table)) {
            notifyUri = Sms.CONTENT_URI;
        } else if (uri.getAuthority().equals(AUTHORITY_MMS)) {
            notifyUri = Mms.CONTENT_URI;
        } else {
            notifyUri = MmsSms.CONTENT_URI;
        }
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(target.table);
        Cursor cursor = qb.query(db, projection, target.where(selection), target.args(selectionArgs), null, null,
                sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), notifyUri);
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        Uri result;
        Set<Long> threads = new LinkedHashSet<Long>();
        db.beginTransaction();
        try {
            switch (match) {
            case SMS_ALL:
            case SMS_INBOX:
            case SMS_SENT:
            case SMS_DRAFT:
            case SMS_OUTBOX: {
                int type = smsType(match);
                if (type == 0) {
                    Integer given = row.getAsInteger(Sms.TYPE);
                    type = given != null ? given : Sms.MESSAGE_TYPE_INBOX;
                }
                if (!row.containsKey(Sms.TYPE)) {
                    row.put(Sms.TYPE, type);
                }
                if (!row.containsKey(Sms.DATE)) {
                    row.put(Sms.DATE, System.currentTimeMillis());
                }
                Long threadId = row.getAsLong(Sms.THREAD_ID);
                String address = row.getAsString(Sms.ADDRESS);
                if ((threadId == null || threadId == 0) && !TextUtils.isEmpty(address)) {
                    threadId = getOrCreateThreadId(Collections.singletonList(address));
                    row.put(Sms.THREAD_ID, threadId);
                }
                Integer storedType = row.getAsInteger(Sms.TYPE);
                if (storedType != null && storedType == Sms.MESSAGE_TYPE_DRAFT && threadId != null) {
                    db.delete("sms", "thread_id=? AND type=?",
                            new String[] { String.valueOf(threadId), String.valueOf(Sms.MESSAGE_TYPE_DRAFT) });
                }
                if (type != Sms.MESSAGE_TYPE_INBOX) {
                    row.put(Sms.READ, 1);
                }
                long id = db.insertOrThrow("sms", null, row);
                if (threadId != null) {
                    threads.add(threadId);
                }
                result = ContentUris.withAppendedId(Sms.CONTENT_URI, id);
                break;
            }
            case MMS_ALL:
            case MMS_INBOX:
            case MMS_SENT:
            case MMS_DRAFTS:
            case MMS_OUTBOX: {
                int box = mmsBox(match);
                if (box != 0) {
                    row.put(Mms.MESSAGE_BOX, box);
                } else if (!row.containsKey(Mms.MESSAGE_BOX)) {
                    row.put(Mms.MESSAGE_BOX, Mms.MESSAGE_BOX_INBOX);
                }
                if (!row.containsKey(Mms.DATE)) {
                    row.put(Mms.DATE, System.currentTimeMillis() / 1000L);
                }
                long id = db.insertOrThrow("pdu", null, row);
                Long threadId = row.getAsLong(Mms.THREAD_ID);
                if (threadId != null) {
                    threads.add(threadId);
                }
                result = ContentUris.withAppendedId(Mms.CONTENT_URI, id);
                break;
            }
            case MMS_MSG_ADDR: {
                row.put("msg_id", uri.getPathSegments().get(0));
                long id = db.insertOrThrow("addr", null, row);
                result = Uri.parse(Mms.CONTENT_URI + "/addr/" + id);
                break;
            }
            case MMS_MSG_PART: {
                String msgId = uri.getPathSegments().get(0);
                row.put("mid", msgId);
                String contentType = row.getAsString("ct");
                if (!"text/plain".equals(contentType) && !"application/smil".equals(contentType)) {
                    File dir = getContext().getDir("parts", 0);
                    File file = new File(dir, "PART_" + System.currentTimeMillis() + "_" + msgId);
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        throw new IllegalStateException("can't make " + file, e);
                    }
                    row.put("_data", file.getPath());
                }
                long id = db.insertOrThrow("part", null, row);
                threads.addAll(threadsOf(db, "pdu", "_id=?", new String[] { msgId }));
                result = Uri.parse(Mms.CONTENT_URI + "/part/" + id);
                break;
            }
            case MMS_RATE:
                db.insertOrThrow("rate", null, row);
                result = Mms.Rate.CONTENT_URI;
                break;
            default:
                throw new UnsupportedOperationException("Cannot insert into URL: " + uri);
            }
            updateThreads(db, threads);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChanged(uri);
        return result;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count = 0;
        Set<Long> threads = new LinkedHashSet<Long>();
        db.beginTransaction();
        try {
            if (match == CONVERSATIONS_ID) {
                // every message of the thread, as Android's updateConversation
                String[] thread = { uri.getPathSegments().get(1) };
                for (String table : new String[] { "sms", "pdu" }) {
                    count += db.update(table, values, DatabaseUtils.concatenateWhere("thread_id=?", selection),
                            StandInHost.appendArgs(thread, selectionArgs));
                }
                threads.add(Long.parseLong(thread[0]));
            } else {
                Target target = target(uri, match);
                if (!"sms".equals(target.table) && !"pdu".equals(target.table) && !"part".equals(target.table)
                        && !"pending_msgs".equals(target.table)) {
                    throw new UnsupportedOperationException("Cannot update URL: " + uri);
                }
                String where = target.where(selection);
                String[] args = target.args(selectionArgs);
                if ("sms".equals(target.table) || "pdu".equals(target.table)) {
                    threads.addAll(threadsOf(db, target.table, where, args));
                    Long newThread = values.getAsLong("thread_id");
                    if (newThread != null) {
                        threads.add(newThread);
                    }
                }
                count = db.update(target.table, values, where, args);
            }
            // as Android's triggers: only rows that changed touch their threads (an update of
            // none leaves a new, empty thread as it is)
            if (count > 0) {
                updateThreads(db, threads);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            notifyChanged(uri);
        }
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count = 0;
        Set<Long> threads = new LinkedHashSet<Long>();
        db.beginTransaction();
        try {
            switch (match) {
            case CONVERSATIONS_ID: {
                String[] thread = { uri.getPathSegments().get(1) };
                String where = DatabaseUtils.concatenateWhere("thread_id=?", selection);
                String[] args = StandInHost.appendArgs(thread, selectionArgs);
                count = db.delete("sms", where, args) + deleteMms(db, where, args);
                threads.add(Long.parseLong(thread[0]));
                break;
            }
            case CONVERSATIONS_OBSOLETE:
                count = db.delete("threads", "_id NOT IN (SELECT thread_id FROM sms WHERE thread_id IS NOT NULL"
                        + " UNION SELECT thread_id FROM pdu WHERE thread_id IS NOT NULL)", null);
                break;
            default: {
                Target target = target(uri, match);
                String where = target.where(selection);
                String[] args = target.args(selectionArgs);
                if ("sms".equals(target.table)) {
                    threads.addAll(threadsOf(db, "sms", where, args));
                    count = db.delete("sms", where, args);
                } else if ("pdu".equals(target.table)) {
                    threads.addAll(threadsOf(db, "pdu", where, args));
                    count = deleteMms(db, where, args);
                } else if ("part".equals(target.table)) {
                    threads.addAll(threadsOf(db, "pdu", "_id IN (SELECT mid FROM part WHERE " + where + ")", args));
                    count = deleteParts(db, where, args);
                } else {
                    throw new UnsupportedOperationException("Cannot delete from URL: " + uri);
                }
            }
            }
            updateThreads(db, threads);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            notifyChanged(uri);
        }
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != MMS_PART_ID) {
            throw new FileNotFoundException("no file at " + uri);
        }
        return openFileHelper(uri, mode);
    }

    private void notifyChanged(Uri uri) {
        String authority = uri.getAuthority();
        if (AUTHORITY_SMS.equals(authority)) {
            getContext().getContentResolver().notifyChange(Sms.CONTENT_URI, null);
        } else if (AUTHORITY_MMS.equals(authority)) {
            getContext().getContentResolver().notifyChange(Mms.CONTENT_URI, null);
        } else if ("pending".equals(uri.getLastPathSegment())) {
            getContext().getContentResolver().notifyChange(uri, null);
            return;
        } else {
            getContext().getContentResolver().notifyChange(Sms.CONTENT_URI, null);
            getContext().getContentResolver().notifyChange(Mms.CONTENT_URI, null);
        }
        getContext().getContentResolver().notifyChange(CONVERSATIONS_URI, null);
    }

    /** The threads of the rows of table (sms or pdu) that match. */
    private static Set<Long> threadsOf(SQLiteDatabase db, String table, String where, String[] args) {
        Set<Long> threads = new LinkedHashSet<Long>();
        Cursor c = db.query(true, table, new String[] { "thread_id" }, where, args, null, null, null, null);
        try {
            while (c.moveToNext()) {
                if (!c.isNull(0)) {
                    threads.add(c.getLong(0));
                }
            }
        } finally {
            c.close();
        }
        return threads;
    }

    /** Deletes the MMS that match, with their addresses, parts and pending rows. */
    private static int deleteMms(SQLiteDatabase db, String where, String[] args) {
        String ids = "SELECT _id FROM pdu" + (where != null ? " WHERE " + where : "");
        deleteParts(db, "mid IN (" + ids + ")", args);
        db.delete("addr", "msg_id IN (" + ids + ")", args);
        db.delete("pending_msgs", "proto_type = ? AND msg_id IN (" + ids + ")",
                StandInHost.appendArgs(new String[] { String.valueOf(MmsSms.MMS_PROTO) }, args));
        return db.delete("pdu", where, args);
    }

    /** Deletes the parts that match, with their data files. */
    private static int deleteParts(SQLiteDatabase db, String where, String[] args) {
        Cursor c = db.query("part", new String[] { "_data" }, where, args, null, null, null);
        try {
            while (c.moveToNext()) {
                if (!c.isNull(0)) {
                    new File(c.getString(0)).delete();
                }
            }
        } finally {
            c.close();
        }
        return db.delete("part", where, args);
    }

    private static void updateThreads(SQLiteDatabase db, Collection<Long> threads) {
        for (long threadId : threads) {
            updateThread(db, threadId);
        }
    }

    /**
     * As Android's updateThread: a thread without messages goes; else it takes the date and
     * snippet of its latest message (drafts too), counts its messages (drafts not), is read when
     * none of its messages is unread, has an error while an SMS of it failed, and has an
     * attachment while an MMS of it has a part other than text or SMIL.
     */
    private static void updateThread(SQLiteDatabase db, long threadId) {
        String id = String.valueOf(threadId);
        Cursor latest = db.query("view_messages", new String[] { "normalized_date", "transport_type", "body", "sub",
            "sub_cs" }, "thread_id=?", new String[] { id }, null, null, "normalized_date DESC, _id DESC", "1");
        try {
            if (!latest.moveToFirst()) {
                db.delete("threads", "_id=?", new String[] { id });
                return;
            }
            boolean sms = "sms".equals(latest.getString(1));
            db.execSQL("UPDATE threads SET date = ?, snippet = ?, snippet_cs = ?,"
                    + " message_count = (SELECT COUNT(*) FROM sms WHERE thread_id = ? AND type != ?)"
                    + " + (SELECT COUNT(*) FROM pdu WHERE thread_id = ? AND msg_box != ? AND " + MMS_MESSAGE_TYPES + "),"
                    + " read = ((SELECT COUNT(*) FROM sms WHERE thread_id = ? AND read = 0)"
                    + " + (SELECT COUNT(*) FROM pdu WHERE thread_id = ? AND read = 0 AND " + MMS_MESSAGE_TYPES + ") = 0),"
                    + " error = (SELECT COUNT(*) FROM sms WHERE thread_id = ? AND type = ?),"
                    + " has_attachment = EXISTS (SELECT 1 FROM part JOIN pdu ON pdu._id = part.mid"
                    + " WHERE pdu.thread_id = ? AND part.ct NOT IN ('text/plain', 'application/smil'))"
                    + " WHERE _id = ?",
                    new Object[] { latest.getLong(0), sms ? latest.getString(2) : latest.getString(3),
                        sms || latest.isNull(4) ? 0 : latest.getInt(4), id, Sms.MESSAGE_TYPE_DRAFT, id,
                        Mms.MESSAGE_BOX_DRAFTS, id, id, id, Sms.MESSAGE_TYPE_FAILED, id, id });
        } finally {
            latest.close();
        }
    }

    /**
     * The thread of exactly these recipients, made when there is none: as Android's provider,
     * each address has one id in canonical_addresses (phone numbers that PHONE_NUMBERS_EQUAL
     * share it, other addresses only when equal), and a thread's recipient_ids are the ids,
     * sorted, separated by spaces.
     */
    private synchronized long getOrCreateThreadId(List<String> recipients) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        List<Long> ids = new ArrayList<Long>();
        long threadId;
        boolean made = false;
        db.beginTransaction();
        try {
            for (String recipient : recipients) {
                long id = getSingleAddressId(db, recipient);
                if (!ids.contains(id)) {
                    ids.add(id);
                }
            }
            Collections.sort(ids);
            String recipientIds = TextUtils.join(" ", ids);
            Cursor c = db.query("threads", new String[] { "_id" }, "recipient_ids=?", new String[] { recipientIds },
                    null, null, null);
            try {
                if (c.moveToFirst()) {
                    threadId = c.getLong(0);
                } else {
                    ContentValues v = new ContentValues();
                    v.put("date", System.currentTimeMillis());
                    v.put("recipient_ids", recipientIds);
                    v.put("message_count", 0);
                    v.put("type", ids.size() > 1 ? Threads.BROADCAST_THREAD : Threads.COMMON_THREAD);
                    threadId = db.insertOrThrow("threads", null, v);
                    made = true;
                }
            } finally {
                c.close();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (made) {
            getContext().getContentResolver().notifyChange(CONVERSATIONS_URI, null);
        }
        return threadId;
    }

    private static long getSingleAddressId(SQLiteDatabase db, String address) {
        boolean phone = Mms.isPhoneNumber(address);
        String refined = Mms.isEmailAddress(address) ? address.toLowerCase(Locale.ROOT) : address;
        String selection = phone ? "address=? OR PHONE_NUMBERS_EQUAL(address, ?)" : "address=?";
        String[] args = phone ? new String[] { refined, refined } : new String[] { refined };
        Cursor c = db.query("canonical_addresses", new String[] { "_id" }, selection, args, null, null, "_id");
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        ContentValues v = new ContentValues();
        v.put("address", refined);
        return db.insertOrThrow("canonical_addresses", null, v);
    }
}
