/*
 * Keeps every header of one PDU in a single map from field code to value, where the value's Java
 * type records how it is held: Integer for octets, Long for long integers, byte[] for text
 * strings, and EncodedStringValue or an ArrayList of them for encoded strings. Each getter checks
 * that type and falls back to 0, -1 or null, so a field stored through one kind of setter reads as
 * absent through another kind of getter. A recipient field may start as a single value or a list,
 * and it becomes a list on the first append; both forms read back through getEncodedStringValues.
 */
package com.galtedex.coshipdialer.mms.pdu;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The header fields of an MMS PDU (OMA MMS encapsulation), by their binary field codes, and the
 * values they hold: single octets, long integers, text strings, encoded strings, or lists of
 * encoded strings (the recipient fields).
 */
public class PduHeaders {
    // Header field codes, as they stand on the wire (high bit set).
    public static final int BCC = 0x81;
    public static final int CC = 0x82;
    public static final int CONTENT_LOCATION = 0x83;
    /**
     * PduComposer writes this header last, right before the body.
     */
    public static final int CONTENT_TYPE = 0x84;
    public static final int DATE = 0x85;
    public static final int DELIVERY_REPORT = 0x86;
    public static final int DELIVERY_TIME = 0x87;
    public static final int EXPIRY = 0x88;
    public static final int FROM = 0x89;
    public static final int MESSAGE_CLASS = 0x8A;
    public static final int MESSAGE_ID = 0x8B;
    public static final int MESSAGE_TYPE = 0x8C;
    public static final int MMS_VERSION = 0x8D;
    public static final int MESSAGE_SIZE = 0x8E;
    public static final int PRIORITY = 0x8F;
    public static final int READ_REPORT = 0x90;
    public static final int REPORT_ALLOWED = 0x91;
    public static final int RESPONSE_STATUS = 0x92;
    public static final int RESPONSE_TEXT = 0x93;
    public static final int SENDER_VISIBILITY = 0x94;
    public static final int STATUS = 0x95;
    public static final int SUBJECT = 0x96;
    public static final int TO = 0x97;
    public static final int TRANSACTION_ID = 0x98;
    public static final int RETRIEVE_STATUS = 0x99;
    public static final int RETRIEVE_TEXT = 0x9A;
    public static final int READ_STATUS = 0x9B;
    public static final int REPLY_CHARGING = 0x9C;
    public static final int REPLY_CHARGING_DEADLINE = 0x9D;
    public static final int REPLY_CHARGING_ID = 0x9E;
    public static final int REPLY_CHARGING_SIZE = 0x9F;
    public static final int PREVIOUSLY_SENT_BY = 0xA0;
    public static final int PREVIOUSLY_SENT_DATE = 0xA1;
    public static final int STORE = 0xA2;
    public static final int MM_STATE = 0xA3;
    public static final int MM_FLAGS = 0xA4;
    public static final int STORE_STATUS = 0xA5;
    public static final int STORE_STATUS_TEXT = 0xA6;
    public static final int STORED = 0xA7;
    public static final int ATTRIBUTES = 0xA8;
    public static final int TOTALS = 0xA9;
    public static final int MBOX_TOTALS = 0xAA;
    public static final int QUOTAS = 0xAB;
    public static final int MBOX_QUOTAS = 0xAC;
    public static final int MESSAGE_COUNT = 0xAD;
    public static final int CONTENT = 0xAE;
    public static final int START = 0xAF;
    public static final int ADDITIONAL_HEADERS = 0xB0;
    public static final int DISTRIBUTION_INDICATOR = 0xB1;
    public static final int ELEMENT_DESCRIPTOR = 0xB2;
    public static final int LIMIT = 0xB3;
    public static final int RECOMMENDED_RETRIEVAL_MODE = 0xB4;
    public static final int RECOMMENDED_RETRIEVAL_MODE_TEXT = 0xB5;
    public static final int STATUS_TEXT = 0xB6;
    public static final int APPLIC_ID = 0xB7;
    public static final int REPLY_APPLIC_ID = 0xB8;
    public static final int AUX_APPLIC_ID = 0xB9;
    public static final int CONTENT_CLASS = 0xBA;
    public static final int DRM_CONTENT = 0xBB;
    public static final int ADAPTATION_ALLOWED = 0xBC;
    public static final int REPLACE_ID = 0xBD;
    public static final int CANCEL_ID = 0xBE;
    public static final int CANCEL_STATUS = 0xBF;

    // X-Mms-Message-Type values
    public static final int MESSAGE_TYPE_SEND_REQ = 0x80;
    /**
     * These and the other enumerated values below start at 0x80, so the 0 that getOctet gives for
     * an absent field is never a real value.
     */
    public static final int MESSAGE_TYPE_SEND_CONF = 0x81;
    public static final int MESSAGE_TYPE_NOTIFICATION_IND = 0x82;
    public static final int MESSAGE_TYPE_NOTIFYRESP_IND = 0x83;
    public static final int MESSAGE_TYPE_RETRIEVE_CONF = 0x84;
    public static final int MESSAGE_TYPE_ACKNOWLEDGE_IND = 0x85;
    public static final int MESSAGE_TYPE_DELIVERY_IND = 0x86;
    public static final int MESSAGE_TYPE_READ_REC_IND = 0x87;
    public static final int MESSAGE_TYPE_READ_ORIG_IND = 0x88;

    // Yes/No values (delivery report, read report, report allowed, ...)
    public static final int VALUE_YES = 0x80;
    public static final int VALUE_NO = 0x81;

    // X-Mms-Status values
    public static final int STATUS_EXPIRED = 0x80;
    public static final int STATUS_RETRIEVED = 0x81;
    public static final int STATUS_REJECTED = 0x82;
    public static final int STATUS_DEFERRED = 0x83;
    public static final int STATUS_UNRECOGNIZED = 0x84;

    // X-Mms-Response-Status values
    public static final int RESPONSE_STATUS_OK = 0x80;
    public static final int RESPONSE_STATUS_ERROR_TRANSIENT_FAILURE = 0xC0;
    public static final int RESPONSE_STATUS_ERROR_PERMANENT_FAILURE = 0xE0;

    // X-Mms-Retrieve-Status values
    public static final int RETRIEVE_STATUS_OK = 0x80;
    public static final int RETRIEVE_STATUS_ERROR_TRANSIENT_FAILURE = 0xC0;
    public static final int RETRIEVE_STATUS_ERROR_PERMANENT_FAILURE = 0xE0;

    // X-Mms-Read-Status values
    public static final int READ_STATUS_READ = 0x80;
    public static final int READ_STATUS__DELETED_WITHOUT_BEING_READ = 0x81;

    // X-Mms-Priority values
    public static final int PRIORITY_LOW = 0x80;
    public static final int PRIORITY_NORMAL = 0x81;
    public static final int PRIORITY_HIGH = 0x82;

    // X-Mms-Message-Class values (kept as their text)
    public static final String MESSAGE_CLASS_PERSONAL_STR = "personal";
    public static final String MESSAGE_CLASS_ADVERTISEMENT_STR = "advertisement";
    public static final String MESSAGE_CLASS_INFORMATIONAL_STR = "informational";
    public static final String MESSAGE_CLASS_AUTO_STR = "auto";

    /** MMS version 1.2, as a short integer: major in bits 4-6, minor in bits 0-3. */
    public static final int CURRENT_MMS_VERSION = (1 << 4) | 2;

    /**
     * Lists stored here are shared with appendEncodedStringValue, which grows them in place.
     */
    private final HashMap<Integer, Object> mHeaderMap = new HashMap<Integer, Object>();

    public int getOctet(int field) {
        Object value = mHeaderMap.get(field);
        // Only an Integer counts; a Long or byte[] stored under the same code reads as 0.
        return value instanceof Integer ? (Integer) value : 0;
    }

    public void setOctet(int value, int field) {
        // Storing 0 looks the same as absent to getOctet; has() tells the two apart.
        mHeaderMap.put(field, value);
    }

    /** -1 when the field is absent. */
    public long getLongInteger(int field) {
        Object value = mHeaderMap.get(field);
        // A stored -1 cannot be told apart from an absent field here.
        return value instanceof Long ? (Long) value : -1;
    }

    public void setLongInteger(long value, int field) {
        // Always stores a value; this class has no way to remove a long value.
        mHeaderMap.put(field, value);
    }

    public byte[] getTextString(int field) {
        Object value = mHeaderMap.get(field);
        // The stored array itself is returned, not a copy, so changing it changes the header.
        return value instanceof byte[] ? (byte[]) value : null;
    }

    public void setTextString(byte[] value, int field) {
        // Null removes the field, so getTextString then gives null.
        if (value == null) {
            mHeaderMap.remove(field);
        } else {
            mHeaderMap.put(field, value);
        }
    }

    public EncodedStringValue getEncodedStringValue(int field) {
        Object value = mHeaderMap.get(field);
        if (value instanceof EncodedStringValue) {
            return (EncodedStringValue) value;
        }
        // A repeated field yields its first value; an empty list yields null.
        if (value instanceof ArrayList) {
            ArrayList<?> list = (ArrayList<?>) value;
            return list.isEmpty() ? null : (EncodedStringValue) list.get(0);
        }
        return null;
    }

    public void setEncodedStringValue(EncodedStringValue value, int field) {
        // A non-null value replaces whatever was stored, including a whole recipient list.
        if (value == null) {
            mHeaderMap.remove(field);
        } else {
            mHeaderMap.put(field, value);
        }
    }

    /** The values of a field that may repeat (To, Cc, Bcc), or null. */
    @SuppressWarnings("unchecked")
    public EncodedStringValue[] getEncodedStringValues(int field) {
        Object value = mHeaderMap.get(field);
        if (value instanceof ArrayList) {
            ArrayList<EncodedStringValue> list = (ArrayList<EncodedStringValue>) value;
            // A new array on each call, but the values in it are the stored objects themselves.
            return list.toArray(new EncodedStringValue[list.size()]);
        }
        if (value instanceof EncodedStringValue) {
            return new EncodedStringValue[] { (EncodedStringValue) value };
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public void appendEncodedStringValue(EncodedStringValue value, int field) {
        Object old = mHeaderMap.get(field);
        ArrayList<EncodedStringValue> list;
        // An existing list is grown in place and needs no new put.
        if (old instanceof ArrayList) {
            list = (ArrayList<EncodedStringValue>) old;
        } else {
            list = new ArrayList<EncodedStringValue>();
            // A single stored value moves into the new list first: setEncodedStringValue(a, TO)
            // followed by appendEncodedStringValue(b, TO) leaves [a, b].
            if (old instanceof EncodedStringValue) {
                list.add((EncodedStringValue) old);
            }
            mHeaderMap.put(field, list);
        }
        list.add(value);
    }

    public boolean has(int field) {
        // True for any stored value, including an octet of 0 or a value of a type the caller's
        // getter ignores.
        return mHeaderMap.containsKey(field);
    }
}
