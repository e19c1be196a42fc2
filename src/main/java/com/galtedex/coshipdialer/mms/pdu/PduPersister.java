/*
 * Converts between in-memory PDU headers and parts and rows of the MMS content provider, through
 * ContentResolver queries, inserts and updates. Header fields are copied through three pairs of
 * index-aligned arrays (text, octet, long), so load and persist share one field-to-column mapping.
 * Addresses live in the message's addr sub-table and parts in its part sub-table, both keyed by
 * the message id. load reads the message row first, then the addresses, then the parts only for
 * kinds that carry a body; persist must insert the message row first because the new id builds the
 * address and part URIs. One shared instance is handed out by getPduPersister.
 */
package com.galtedex.coshipdialer.mms.pdu;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.galtedex.coshipdialer.mms.SimId;
import com.galtedex.coshipdialer.mms.transaction.MmsException;
import com.galtedex.coshipdialer.mms.transaction.SqliteWrapper;
import com.galtedex.coshipdialer.mms.transaction.Telephony;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;

/**
 * Moves MMS PDUs between memory and the phone's message store (content://mms): a stored message
 * with its addresses and parts is loaded as a PDU, and a PDU is stored into a box. Also reads the
 * store's retry queue of MMS transactions.
 */
public class PduPersister {
    private static final String TAG = "PduPersister";

    // address types of the addr table: the header field codes
    private static final int ADDR_FROM = PduHeaders.FROM;
    /**
     * The address type column stores these header codes themselves, so loadAddresses compares the
     * stored type against the same PduHeaders constants; this order is also the order in which
     * persistAddresses inserts rows.
     */
    private static final int[] ADDRESS_FIELDS = { PduHeaders.FROM, PduHeaders.TO, PduHeaders.CC, PduHeaders.BCC };

    // text headers and their columns
    private static final int[] TEXT_FIELDS = { PduHeaders.CONTENT_LOCATION, PduHeaders.CONTENT_TYPE,
            PduHeaders.MESSAGE_CLASS, PduHeaders.MESSAGE_ID, PduHeaders.TRANSACTION_ID };
    /**
     * Must stay index-aligned with TEXT_FIELDS: entry i here is the column of header i there, in
     * both load and persist, so a new header goes at the same position in both arrays.
     */
    private static final String[] TEXT_COLUMNS = { Telephony.Mms.CONTENT_LOCATION, Telephony.Mms.CONTENT_TYPE,
            Telephony.Mms.MESSAGE_CLASS, Telephony.Mms.MESSAGE_ID, Telephony.Mms.TRANSACTION_ID };

    // octet headers and their columns
    private static final int[] OCTET_FIELDS = { PduHeaders.MMS_VERSION, PduHeaders.DELIVERY_REPORT,
            PduHeaders.PRIORITY, PduHeaders.READ_REPORT, PduHeaders.READ_STATUS, PduHeaders.STATUS,
            PduHeaders.RESPONSE_STATUS, PduHeaders.RETRIEVE_STATUS, PduHeaders.REPORT_ALLOWED };
    /**
     * Aligned with OCTET_FIELDS the same way; the last two columns are given as literal names. A
     * value of 0 means absent in both directions: persist never writes it and load never sets it.
     */
    private static final String[] OCTET_COLUMNS = { Telephony.Mms.MMS_VERSION, Telephony.Mms.DELIVERY_REPORT,
            Telephony.Mms.PRIORITY, Telephony.Mms.READ_REPORT, Telephony.Mms.READ_STATUS, Telephony.Mms.STATUS,
            Telephony.Mms.RESPONSE_STATUS, "retr_st", "rpt_a" };

    // long headers and their columns
    private static final int[] LONG_FIELDS = { PduHeaders.DATE, PduHeaders.EXPIRY, PduHeaders.MESSAGE_SIZE };
    /**
     * Aligned with LONG_FIELDS; persist skips a header value of -1, and load skips only a missing
     * or null column.
     */
    private static final String[] LONG_COLUMNS = { Telephony.Mms.DATE, Telephony.Mms.EXPIRY, Telephony.Mms.MESSAGE_SIZE };

    /**
     * loadParts reads this cursor by position, so the order here fixes the indexes: 0 id, 1
     * charset, 2 disposition, 3 content id, 4 location, 5 type, 6 file name, 7 name, 8 text.
     */
    private static final String[] PART_PROJECTION = { "_id", Telephony.Mms.Part.CHARSET,
            Telephony.Mms.Part.CONTENT_DISPOSITION, Telephony.Mms.Part.CONTENT_ID,
            Telephony.Mms.Part.CONTENT_LOCATION, Telephony.Mms.Part.CONTENT_TYPE, Telephony.Mms.Part.FILENAME,
            Telephony.Mms.Part.NAME, Telephony.Mms.Part.TEXT };

    /**
     * Created lazily and guarded by the class lock in getPduPersister.
     */
    private static PduPersister sPersister;

    /**
     * Set from the application context that getPduPersister passes, so the shared instance does
     * not hold on to an activity.
     */
    private final Context mContext;
    private final ContentResolver mContentResolver;

    private PduPersister(Context context) {
        mContext = context;
        mContentResolver = context.getContentResolver();
    }

    /**
     * Only the first caller's context is used; later calls return the same instance whatever
     * context they pass.
     */
    public static PduPersister getPduPersister(Context context) {
        synchronized (PduPersister.class) {
            if (sPersister == null) {
                sPersister = new PduPersister(context.getApplicationContext());
            }
            return sPersister;
        }
    }

    /** The bytes of a header string as stored (ISO-8859-1, one byte per character). */
    public static byte[] getBytes(String data) {
        // Null passes through as null, so optional columns can be handed straight to the setters.
        if (data == null) {
            return null;
        }
        try {
            // ISO-8859-1 maps each character 0–255 to exactly one byte and back, so header bytes
            // survive the round trip through string columns together with toIsoString; the
            // platform default is only a fallback.
            return data.getBytes("iso-8859-1");
        } catch (UnsupportedEncodingException e) {
            return data.getBytes();
        }
    }

    /**
     * Inverse of getBytes: each byte becomes one character.
     */
    public static String toIsoString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try {
            return new String(bytes, "iso-8859-1");
        } catch (UnsupportedEncodingException e) {
            return new String(bytes);
        }
    }

    /**
     * The MMS transactions of the retry queue due by dueTime that have not failed for good,
     * earliest first. Rows hold msg_id, msg_type, err_type and due_time.
     */
    public Cursor getPendingMessages(SimId simId, long dueTime) {
        // The protocol query parameter limits the queue to MMS entries.
        Uri uri = Telephony.MmsSms.PendingMessages.CONTENT_URI.buildUpon().appendQueryParameter("protocol", "mms")
                .build();
        // Keeps rows whose error type is below the permanent-failure value and whose due time is
        // at or before dueTime; passing the current time returns everything already due.
        String selection = Telephony.MmsSms.PendingMessages.ERROR_TYPE + " < ? AND "
                + Telephony.MmsSms.PendingMessages.DUE_TIME + " <= ?";
        String[] selectionArgs = new String[] { String.valueOf(Telephony.MmsSms.ERR_TYPE_GENERIC_PERMANENT),
                String.valueOf(dueTime) };
        // The SIM filter is added only when the column constant exists and a simId is given; the
        // third argument is then the simId's ordinal.
        if (Telephony.MmsSms.PendingMessages.SIM_ID != null && simId != null) {
            selection += " AND " + Telephony.MmsSms.PendingMessages.SIM_ID + " = ?";
            selectionArgs = new String[] { selectionArgs[0], selectionArgs[1], String.valueOf(simId.ordinal()) };
        }
        // A null projection returns every column; ordering by due time gives the earliest first.
        return SqliteWrapper.query(mContext, mContentResolver, uri, null, selection, selectionArgs,
                Telephony.MmsSms.PendingMessages.DUE_TIME);
    }

    /**
     * The stored message at uri as a PDU: a NotificationInd for a notification, else a
     * GenericPdu, with its body for the kinds that carry one.
     */
    public GenericPdu load(Uri uri) throws MmsException {
        // The message URI is queried directly; a null cursor means the provider returned nothing
        // for it.
        Cursor c = SqliteWrapper.query(mContext, mContentResolver, uri, null, null, null, null);
        if (c == null) {
            throw new MmsException("Bad uri: " + uri);
        }
        PduHeaders headers = new PduHeaders();
        long msgId;
        try {
            // Exactly one row is accepted; zero rows or several are both reported as a bad URI.
            if (c.getCount() != 1 || !c.moveToFirst()) {
                throw new MmsException("Bad uri: " + uri);
            }
            // The id is kept past the cursor's close for the address and part queries below.
            msgId = c.getLong(c.getColumnIndexOrThrow("_id"));
            headers.setOctet(getInt(c, Telephony.Mms.MESSAGE_TYPE), PduHeaders.MESSAGE_TYPE);
            for (int i = 0; i < TEXT_FIELDS.length; i++) {
                String value = getString(c, TEXT_COLUMNS[i]);
                if (value != null) {
                    headers.setTextString(getBytes(value), TEXT_FIELDS[i]);
                }
            }
            for (int i = 0; i < OCTET_FIELDS.length; i++) {
                int value = getInt(c, OCTET_COLUMNS[i]);
                // A 0 is taken as unset, mirroring persist, which never writes 0 for these fields.
                if (value != 0) {
                    headers.setOctet(value, OCTET_FIELDS[i]);
                }
            }
            for (int i = 0; i < LONG_FIELDS.length; i++) {
                // Unlike the octet loop, a stored 0 is kept here; only a missing or null column is
                // skipped.
                int index = c.getColumnIndex(LONG_COLUMNS[i]);
                if (index >= 0 && !c.isNull(index)) {
                    headers.setLongInteger(c.getLong(index), LONG_FIELDS[i]);
                }
            }
            String subject = getString(c, Telephony.Mms.SUBJECT);
            if (subject != null) {
                // getInt gives charset 0 when the column is null; the subject bytes come from
                // getBytes like every header string.
                int charset = getInt(c, Telephony.Mms.SUBJECT_CHARSET);
                headers.setEncodedStringValue(new EncodedStringValue(charset, getBytes(subject)), PduHeaders.SUBJECT);
            }
        } finally {
            // Closed before loadAddresses runs, which opens its own cursor.
            c.close();
        }
        loadAddresses(msgId, headers);

        int messageType = headers.getOctet(PduHeaders.MESSAGE_TYPE);
        GenericPdu pdu;
        // Only a notification gets the NotificationInd subtype; all other kinds become a plain
        // GenericPdu.
        if (messageType == PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND) {
            pdu = new NotificationInd(headers);
        } else {
            pdu = new GenericPdu(headers);
        }
        // Only send requests and retrieve confirmations get a body; for other kinds no body is
        // set.
        if (messageType == PduHeaders.MESSAGE_TYPE_SEND_REQ || messageType == PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF) {
            pdu.setBody(loadParts(msgId));
        }
        return pdu;
    }

    private void loadAddresses(long msgId, PduHeaders headers) {
        Cursor c = SqliteWrapper.query(mContext, mContentResolver, Uri.parse("content://mms/" + msgId + "/addr"),
                new String[] { Telephony.Mms.Addr.ADDRESS, Telephony.Mms.Addr.CHARSET, Telephony.Mms.Addr.TYPE },
                null, null, null);
        // Without a cursor the headers simply get no addresses; no error is raised.
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                String address = c.getString(0);
                // Empty entries and the literal insert-address-token placeholder are not turned
                // into addresses.
                if (TextUtils.isEmpty(address) || "insert-address-token".equals(address)) {
                    continue;
                }
                EncodedStringValue value = new EncodedStringValue(c.getInt(1), getBytes(address));
                int type = c.getInt(2);
                // From is set, so with several From rows the last one wins; To, Cc and Bcc are
                // appended in cursor order, and any other type code is dropped.
                if (type == ADDR_FROM) {
                    headers.setEncodedStringValue(value, PduHeaders.FROM);
                } else if (type == PduHeaders.TO || type == PduHeaders.CC || type == PduHeaders.BCC) {
                    headers.appendEncodedStringValue(value, type);
                }
            }
        } finally {
            c.close();
        }
    }

    /**
     * The parts of the stored message msgId; each part's data stays in the store, at its data
     * URI, except the text of text parts.
     */
    public PduBody loadParts(long msgId) throws MmsException {
        Cursor c = SqliteWrapper.query(mContext, mContentResolver, Uri.parse("content://mms/" + msgId + "/part"),
                PART_PROJECTION, null, null, null);
        PduBody body = new PduBody();
        // A null cursor yields an empty body rather than an error.
        if (c == null) {
            return body;
        }
        try {
            while (c.moveToNext()) {
                PduPart part = new PduPart();
                long partId = c.getLong(0);
                // A null charset becomes 0, which encodeText reads as UTF-8.
                int charset = c.isNull(1) ? 0 : c.getInt(1);
                part.setCharset(charset);
                part.setContentDisposition(getBytes(c.getString(2)));
                part.setContentId(getBytes(c.getString(3)));
                part.setContentLocation(getBytes(c.getString(4)));
                String contentType = c.getString(5);
                // A part without a content type aborts the whole load; the finally block still
                // closes the cursor.
                if (contentType == null) {
                    throw new MmsException("Content-Type must be set.");
                }
                part.setContentType(getBytes(contentType));
                part.setFilename(getBytes(c.getString(6)));
                part.setName(getBytes(c.getString(7)));
                // Every part gets a data URI built from its row id, so data not held in memory can
                // be read back from the store through it.
                part.setDataUri(Uri.parse("content://mms/part/" + partId));
                String text = c.getString(8);
                // Only text stored in the text column is put in memory, re-encoded with the part's
                // charset so the bytes match what persistPart was given.
                if (text != null) {
                    part.setData(encodeText(text, charset));
                }
                body.addPart(part);
            }
        } finally {
            c.close();
        }
        return body;
    }

    /**
     * Charset 0 means UTF-8; otherwise the MIME name comes from EncodedStringValue, and a name the
     * platform does not support falls back to its default encoding.
     */
    private static byte[] encodeText(String text, int charset) {
        try {
            return text.getBytes(charset == 0 ? "utf-8" : EncodedStringValue.getMimeName(charset));
        } catch (UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }

    /**
     * Inverse of encodeText, used by persistPart to turn the bytes of text parts into the string
     * stored in the text column.
     */
    private static String decodeText(byte[] data, int charset) {
        try {
            return new String(data, charset == 0 ? "utf-8" : EncodedStringValue.getMimeName(charset));
        } catch (UnsupportedEncodingException e) {
            return new String(data);
        }
    }

    /**
     * Stores the PDU into the box (for example content://mms/inbox) with its addresses and parts,
     * in the thread of its correspondents.
     *
     * @return the stored message
     */
    public Uri persist(GenericPdu pdu, Uri boxUri) throws MmsException {
        PduHeaders headers = pdu.getPduHeaders();
        // The header copy below mirrors load, using the same aligned arrays and the same absent
        // values.
        ContentValues values = new ContentValues();
        values.put(Telephony.Mms.MESSAGE_TYPE, pdu.getMessageType());
        for (int i = 0; i < TEXT_FIELDS.length; i++) {
            byte[] value = headers.getTextString(TEXT_FIELDS[i]);
            if (value != null) {
                values.put(TEXT_COLUMNS[i], toIsoString(value));
            }
        }
        for (int i = 0; i < OCTET_FIELDS.length; i++) {
            int value = headers.getOctet(OCTET_FIELDS[i]);
            if (value != 0) {
                values.put(OCTET_COLUMNS[i], value);
            }
        }
        for (int i = 0; i < LONG_FIELDS.length; i++) {
            long value = headers.getLongInteger(LONG_FIELDS[i]);
            if (value != -1) {
                values.put(LONG_COLUMNS[i], value);
            }
        }
        // With no date header the current time is stored in seconds; integer division truncates,
        // so 12345678 ms becomes 12345.
        if (!values.containsKey(Telephony.Mms.DATE)) {
            values.put(Telephony.Mms.DATE, System.currentTimeMillis() / 1000L);
        }
        EncodedStringValue subject = headers.getEncodedStringValue(PduHeaders.SUBJECT);
        if (subject != null) {
            values.put(Telephony.Mms.SUBJECT, toIsoString(subject.getTextString()));
            values.put(Telephony.Mms.SUBJECT_CHARSET, subject.getCharacterSet());
        }
        // Only the inbox counts as incoming: messages there start unread and unseen, and messages
        // stored in any other box start read and seen.
        boolean incoming = Telephony.Mms.Inbox.CONTENT_URI.equals(boxUri);
        if (incoming) {
            values.put(Telephony.Mms.READ, 0);
            values.put(Telephony.Mms.SEEN, 0);
        } else {
            values.put(Telephony.Mms.READ, 1);
            values.put(Telephony.Mms.SEEN, 1);
        }
        // A thread id of 0, meaning none was found, is left out of the row.
        long threadId = getThreadId(headers, incoming);
        if (threadId > 0) {
            values.put(Telephony.Mms.THREAD_ID, threadId);
        }

        // The returned URI ends with the new message id, which parseId extracts next.
        Uri res = SqliteWrapper.insert(mContext, mContentResolver, boxUri, values);
        if (res == null) {
            throw new MmsException("persist() failed: return null.");
        }
        long msgId = ContentUris.parseId(res);
        // Addresses and parts are inserted only after the row exists, since their URIs need its
        // id; if a part fails, the exception comes after the message row and its addresses are
        // already stored.
        persistAddresses(msgId, headers);
        PduBody body = pdu.getBody();
        if (body != null) {
            for (int i = 0; i < body.getPartsNum(); i++) {
                persistPart(body.getPart(i), msgId);
            }
        }
        return res;
    }

    /**
     * The thread of the message's correspondents: its sender when it came in, else its
     * recipients. 0 when none is known.
     */
    private long getThreadId(PduHeaders headers, boolean incoming) {
        // The set drops duplicates, so a number given in both To and Cc counts once.
        HashSet<String> recipients = new HashSet<String>();
        if (incoming) {
            EncodedStringValue from = headers.getEncodedStringValue(PduHeaders.FROM);
            if (from != null) {
                recipients.add(from.getString());
            }
        } else {
            for (int field : new int[] { PduHeaders.TO, PduHeaders.CC, PduHeaders.BCC }) {
                EncodedStringValue[] values = headers.getEncodedStringValues(field);
                if (values != null) {
                    for (EncodedStringValue v : values) {
                        recipients.add(v.getString());
                    }
                }
            }
        }
        if (recipients.isEmpty()) {
            return 0;
        }
        try {
            // A runtime failure of the platform lookup is logged and treated as no thread, so
            // persisting still goes on.
            return android.provider.Telephony.Threads.getOrCreateThreadId(mContext, recipients);
        } catch (RuntimeException e) {
            Log.e(TAG, "getThreadId failed for " + recipients + ", e=" + e);
            return 0;
        }
    }

    private void persistAddresses(long msgId, PduHeaders headers) {
        Uri uri = Uri.parse("content://mms/" + msgId + "/addr");
        // Each address of each field becomes one row, whose type column holds the field code; the
        // insert results are not read.
        for (int field : ADDRESS_FIELDS) {
            EncodedStringValue[] values = headers.getEncodedStringValues(field);
            if (values == null) {
                continue;
            }
            for (EncodedStringValue value : values) {
                ContentValues cv = new ContentValues(3);
                cv.put(Telephony.Mms.Addr.ADDRESS, toIsoString(value.getTextString()));
                cv.put(Telephony.Mms.Addr.CHARSET, value.getCharacterSet());
                cv.put(Telephony.Mms.Addr.TYPE, field);
                SqliteWrapper.insert(mContext, mContentResolver, uri, cv);
            }
        }
    }

    /**
     * Stores one part of message msgId: text parts in the text column, other parts as a file
     * written through the store.
     */
    public Uri persistPart(PduPart part, long msgId) throws MmsException {
        Uri uri = Uri.parse("content://mms/" + msgId + "/part");
        ContentValues values = new ContentValues(8);
        String contentType = part.getContentType() == null ? null : toIsoString(part.getContentType());
        // Checked before any insert, so a part without a type leaves nothing in the part table.
        if (contentType == null) {
            throw new MmsException("MIME type of the part must be set.");
        }
        values.put(Telephony.Mms.Part.CONTENT_TYPE, contentType);
        // SMIL parts are stored with seq -1 and, below, are also treated as text, so their markup
        // goes into the text column.
        if ("application/smil".equalsIgnoreCase(contentType)) {
            values.put(Telephony.Mms.Part.SEQ, -1);
        }
        if (part.getCharset() != 0) {
            values.put(Telephony.Mms.Part.CHARSET, part.getCharset());
        }
        putIso(values, Telephony.Mms.Part.FILENAME, part.getFilename());
        putIso(values, Telephony.Mms.Part.NAME, part.getName());
        putIso(values, Telephony.Mms.Part.CONTENT_DISPOSITION, part.getContentDisposition());
        putIso(values, Telephony.Mms.Part.CONTENT_ID, part.getContentId());
        putIso(values, Telephony.Mms.Part.CONTENT_LOCATION, part.getContentLocation());
        // The prefix test is case-insensitive, so "Text/Plain" counts as text.
        boolean text = contentType.toLowerCase().startsWith("text/") || "application/smil".equalsIgnoreCase(contentType);
        byte[] data = part.getData();
        if (text && data != null) {
            // Decoded with the part's charset (0 means UTF-8), the inverse of what loadParts does
            // on reading.
            values.put(Telephony.Mms.Part.TEXT, decodeText(data, part.getCharset()));
        }
        Uri res = SqliteWrapper.insert(mContext, mContentResolver, uri, values);
        if (res == null) {
            throw new MmsException("Failed to persist part, return null.");
        }
        // Other data is written through a stream on the new part's URI, which exists only after
        // the insert; a write failure is rethrown as MmsException, while a failure to close is
        // only logged.
        if (!text && data != null) {
            OutputStream os = null;
            try {
                os = mContentResolver.openOutputStream(res);
                if (os == null) {
                    throw new MmsException("no stream for " + res);
                }
                os.write(data);
            } catch (IOException e) {
                throw new MmsException("Failed to write part data of " + res, e);
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        Log.e(TAG, "close " + res + " failed", e);
                    }
                }
            }
        }
        // Afterwards the part points at its stored location.
        part.setDataUri(res);
        return res;
    }

    private static void putIso(ContentValues values, String column, byte[] value) {
        if (value != null) {
            values.put(column, toIsoString(value));
        }
    }

    /**
     * Moves a stored message into another box (inbox, sent, drafts or outbox).
     *
     * @return the message's URI under the new box
     */
    public Uri move(Uri from, Uri to) throws MmsException {
        long msgId = ContentUris.parseId(from);
        // An id of -1 is rejected before anything is updated.
        if (msgId == -1L) {
            throw new MmsException("Error! ID of the message: -1.");
        }
        int box;
        // Only these four boxes are accepted; any other URI throws.
        if (Telephony.Mms.Inbox.CONTENT_URI.equals(to)) {
            box = Telephony.Mms.MESSAGE_BOX_INBOX;
        } else if (Telephony.Mms.Sent.CONTENT_URI.equals(to)) {
            box = Telephony.Mms.MESSAGE_BOX_SENT;
        } else if (Telephony.Mms.Draft.CONTENT_URI.equals(to)) {
            box = Telephony.Mms.MESSAGE_BOX_DRAFTS;
        } else if (Telephony.Mms.Outbox.CONTENT_URI.equals(to)) {
            box = Telephony.Mms.MESSAGE_BOX_OUTBOX;
        } else {
            throw new MmsException("Unsupported box: " + to);
        }
        ContentValues values = new ContentValues(1);
        values.put(Telephony.Mms.MESSAGE_BOX, box);
        // Only the box column changes and the row id stays, so the result is the target box URI
        // with the same id appended.
        SqliteWrapper.update(mContext, mContentResolver, from, values, null, null);
        return ContentUris.withAppendedId(to, msgId);
    }

    private static String getString(Cursor c, String column) {
        // A missing column and a null value both give null.
        int index = c.getColumnIndex(column);
        return index < 0 || c.isNull(index) ? null : c.getString(index);
    }

    private static int getInt(Cursor c, String column) {
        // A missing column and a null value both give 0, which callers treat as unset.
        int index = c.getColumnIndex(column);
        return index < 0 || c.isNull(index) ? 0 : c.getInt(index);
    }
}
