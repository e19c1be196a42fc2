/*
 * Turns a GenericPdu into the bytes of its binary MMS encoding. make() picks a layout by message
 * type, and every helper appends to whatever stream mOut currently names. A value that needs a
 * length prefix is built by pointing mOut at a scratch stream, restoring it, then writing the
 * length and the scratch bytes. A missing required field throws IllegalArgumentException and an
 * unreadable part throws IOException, and make turns both into null. Because each make call resets
 * mOut, calls on one composer must not overlap.
 */
package com.galtedex.coshipdialer.mms.pdu;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

/**
 * Writes an MMS PDU in its binary WAP encoding, the reverse of PduParser, for the kinds this app
 * sends to the MMSC: M-Send.req (with its body), M-NotifyResp.ind, M-Acknowledge.ind and
 * M-Read-Rec.ind.
 */
public class PduComposer {
    private static final String TAG = "PduComposer";

    /**
     * Written before a text string whose first byte is above 0x7F, so that byte is not taken for a
     * short integer or token.
     */
    private static final int QUOTE = 127;
    private static final int QUOTED_STRING_FLAG = 34;
    /**
     * A value length of 0 to 30 takes one octet; 31 flags that a uintvar length follows.
     */
    private static final int LENGTH_QUOTE = 31;
    private static final int SHORT_LENGTH_MAX = 30;

    /**
     * An optional plus, then digits, star, hash and the separators dot, dash, parentheses and
     * space.
     */
    private static final Pattern PHONE_NUMBER = Pattern.compile("\\+?[0-9*#.\\-() ]+");
    private static final Pattern IPV4 = Pattern.compile("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}");

    private final ContentResolver mResolver;
    private final GenericPdu mPdu;
    private final PduHeaders mHeaders;
    private ByteArrayOutputStream mOut;

    public PduComposer(Context context, GenericPdu pdu) {
        // A null context leaves no resolver, so parts that have only a data URI are sent with
        // empty data.
        mResolver = context == null ? null : context.getContentResolver();
        mPdu = pdu;
        mHeaders = pdu.getPduHeaders();
    }

    /**
     * The encoded PDU, or null for a kind this code does not send or a PDU missing a field its
     * kind needs.
     */
    public byte[] make() {
        // A fresh stream on each call, so bytes from an earlier failed call never leak into this
        // result.
        mOut = new ByteArrayOutputStream();
        int type = mPdu.getMessageType();
        try {
            switch (type) {
            case PduHeaders.MESSAGE_TYPE_SEND_REQ:
                makeSendReq();
                break;
            case PduHeaders.MESSAGE_TYPE_NOTIFYRESP_IND:
                // NotifyResp and Acknowledge need a transaction id; Status and Report-Allowed are
                // written only when set to a non-zero value.
                appendCommonHeaders(true);
                appendOctetHeader(PduHeaders.STATUS);
                appendOctetHeader(PduHeaders.REPORT_ALLOWED);
                break;
            case PduHeaders.MESSAGE_TYPE_ACKNOWLEDGE_IND:
                appendCommonHeaders(true);
                appendOctetHeader(PduHeaders.REPORT_ALLOWED);
                break;
            case PduHeaders.MESSAGE_TYPE_READ_REC_IND:
                makeReadRecInd();
                break;
            default:
                Log.w(TAG, "make: no encoding for message type " + type);
                return null;
            }
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "make: " + e.getMessage());
            return null;
        } catch (IOException e) {
            Log.w(TAG, "make: can't read part data, e=" + e);
            return null;
        }
        return mOut.toByteArray();
    }

    /** Message type, then transaction id when the kind has one, then the version. */
    private void appendCommonHeaders(boolean withTransactionId) {
        appendOctet(PduHeaders.MESSAGE_TYPE);
        appendOctet(mPdu.getMessageType());
        if (withTransactionId) {
            byte[] transactionId = mHeaders.getTextString(PduHeaders.TRANSACTION_ID);
            if (transactionId == null) {
                throw new IllegalArgumentException("transaction id missing");
            }
            appendOctet(PduHeaders.TRANSACTION_ID);
            appendTextString(transactionId);
        }
        appendOctet(PduHeaders.MMS_VERSION);
        int version = mHeaders.getOctet(PduHeaders.MMS_VERSION);
        // An absent version (0) becomes CURRENT_MMS_VERSION; otherwise the low seven bits are kept
        // and appendShortInteger sets the high bit, so 0x12 goes out as 0x92.
        appendShortInteger(version == 0 ? PduHeaders.CURRENT_MMS_VERSION : version & 0x7F);
    }

    private void makeSendReq() throws IOException {
        appendCommonHeaders(true);
        long date = mHeaders.getLongInteger(PduHeaders.DATE);
        // -1 means the date is absent, and the header is skipped.
        if (date != -1) {
            appendOctet(PduHeaders.DATE);
            appendLongInteger(date);
        }
        // From is always the insert-address token; any From stored on the PDU is not written.
        appendFromInsertAddress();
        // The |= (not ||) means To, Cc and Bcc are all written, even after To has already yielded
        // a recipient.
        boolean recipient = appendAddresses(PduHeaders.TO);
        recipient |= appendAddresses(PduHeaders.CC);
        recipient |= appendAddresses(PduHeaders.BCC);
        if (!recipient) {
            throw new IllegalArgumentException("no recipient");
        }
        EncodedStringValue subject = mHeaders.getEncodedStringValue(PduHeaders.SUBJECT);
        if (subject != null) {
            appendOctet(PduHeaders.SUBJECT);
            appendEncodedString(subject);
        }
        byte[] messageClass = mHeaders.getTextString(PduHeaders.MESSAGE_CLASS);
        if (messageClass != null) {
            appendOctet(PduHeaders.MESSAGE_CLASS);
            appendMessageClass(new String(messageClass));
        }
        long expiry = mHeaders.getLongInteger(PduHeaders.EXPIRY);
        if (expiry > 0) {
            // relative: seconds from now
            appendOctet(PduHeaders.EXPIRY);
            // Example: an expiry of 604800 gives the value 81 03 09 3A 80 (relative token, then a
            // long integer), so the header reads 88 05 81 03 09 3A 80.
            ByteArrayOutputStream value = new ByteArrayOutputStream();
            ByteArrayOutputStream saved = mOut;
            mOut = value;
            appendOctet(0x81);
            appendLongInteger(expiry);
            mOut = saved;
            appendValueLength(value.size());
            mOut.write(value.toByteArray(), 0, value.size());
        }
        // Each of these three is left out when its octet is 0 (absent).
        appendOctetHeader(PduHeaders.PRIORITY);
        appendOctetHeader(PduHeaders.DELIVERY_REPORT);
        appendOctetHeader(PduHeaders.READ_REPORT);

        // A null body still gets a Content-Type (multipart.mixed) and a part count of 0.
        PduBody body = mPdu.getBody();
        appendOctet(PduHeaders.CONTENT_TYPE);
        // Must run before appendBody: it may give the SMIL part the content id "smil", which
        // appendBody then writes as that part's Content-ID.
        appendMessageContentType(body);
        appendBody(body);
    }

    private void makeReadRecInd() {
        // Read-Rec carries no transaction id, and it needs a Message-ID and at least one To
        // address.
        appendCommonHeaders(false);
        byte[] messageId = mHeaders.getTextString(PduHeaders.MESSAGE_ID);
        if (messageId == null) {
            throw new IllegalArgumentException("message id missing");
        }
        appendOctet(PduHeaders.MESSAGE_ID);
        appendTextString(messageId);
        if (!appendAddresses(PduHeaders.TO)) {
            throw new IllegalArgumentException("no recipient");
        }
        appendFromInsertAddress();
        long date = mHeaders.getLongInteger(PduHeaders.DATE);
        if (date != -1) {
            appendOctet(PduHeaders.DATE);
            appendLongInteger(date);
        }
        int readStatus = mHeaders.getOctet(PduHeaders.READ_STATUS);
        appendOctet(PduHeaders.READ_STATUS);
        // An unset read status is sent as READ_STATUS_READ.
        appendOctet(readStatus == 0 ? PduHeaders.READ_STATUS_READ : readStatus);
    }

    private void appendOctetHeader(int field) {
        int value = mHeaders.getOctet(field);
        // A field set explicitly to 0 is also left out, because getOctet cannot tell it from an
        // absent one.
        if (value != 0) {
            appendOctet(field);
            appendOctet(value);
        }
    }

    /** From: the MMSC puts in the sender's own address (Insert-address-token). */
    private void appendFromInsertAddress() {
        appendOctet(PduHeaders.FROM);
        // Gives the three octets 89 01 81.
        appendValueLength(1);
        appendOctet(0x81);
    }

    private boolean appendAddresses(int field) {
        EncodedStringValue[] addresses = mHeaders.getEncodedStringValues(field);
        if (addresses == null) {
            return false;
        }
        boolean any = false;
        for (EncodedStringValue address : addresses) {
            String text = address.getString().trim();
            // Addresses that are blank after trimming are skipped and do not count as recipients.
            if (text.length() == 0) {
                continue;
            }
            appendOctet(field);
            // The typed address is turned into bytes with the platform default charset, but it
            // keeps the charset number of the original value.
            appendEncodedString(new EncodedStringValue(address.getCharacterSet(), withAddressType(text).getBytes()));
            any = true;
        }
        return any;
    }

    /** Phone numbers and IPv4 addresses carry their type; e-mail addresses go as they are. */
    private static String withAddressType(String address) {
        // Addresses that already carry a type, and anything with an @, go unchanged.
        if (address.contains("/TYPE=") || address.contains("@")) {
            return address;
        }
        if (IPV4.matcher(address).matches()) {
            return address + "/TYPE=IPV4";
        }
        if (PHONE_NUMBER.matcher(address).matches()) {
            // Separators are dropped before typing, so "+1 (555) 123-4567" becomes
            // "+15551234567/TYPE=PLMN".
            return address.replaceAll("[.\\-() ]", "") + "/TYPE=PLMN";
        }
        // Anything that matches neither pattern, such as a name, is sent unchanged.
        return address;
    }

    private void appendMessageClass(String messageClass) {
        // The four standard classes go as the single octets 0x80 to 0x83; any other class goes as
        // a text string.
        if (PduHeaders.MESSAGE_CLASS_PERSONAL_STR.equals(messageClass)) {
            appendOctet(0x80);
        } else if (PduHeaders.MESSAGE_CLASS_ADVERTISEMENT_STR.equals(messageClass)) {
            appendOctet(0x81);
        } else if (PduHeaders.MESSAGE_CLASS_INFORMATIONAL_STR.equals(messageClass)) {
            appendOctet(0x82);
        } else if (PduHeaders.MESSAGE_CLASS_AUTO_STR.equals(messageClass)) {
            appendOctet(0x83);
        } else {
            appendTextString(messageClass.getBytes());
        }
    }

    /**
     * multipart.related with its SMIL part as start when the body has a presentation first,
     * else multipart.mixed.
     */
    private void appendMessageContentType(PduBody body) {
        PduPart first = body != null && body.getPartsNum() > 0 ? body.getPart(0) : null;
        // The body counts as related only when part 0 has the type application/smil, compared
        // without regard to case.
        boolean related = first != null && first.getContentType() != null
                && "application/smil".equalsIgnoreCase(new String(first.getContentType()));
        if (!related) {
            appendShortInteger(indexOfContentType("application/vnd.wap.multipart.mixed"));
            return;
        }
        // The content-type value is built in a scratch stream so its length can be written first.
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        ByteArrayOutputStream saved = mOut;
        mOut = value;
        appendShortInteger(indexOfContentType("application/vnd.wap.multipart.related"));
        byte[] start = first.getContentId();
        if (start == null) {
            start = "smil".getBytes();
            first.setContentId(start);
        }
        // 0x8A is the Start parameter, holding the content id in angle brackets; 0x89 is the Type
        // parameter.
        appendOctet(0x8A);
        appendTextString(("<" + new String(start) + ">").getBytes());
        appendOctet(0x89);
        appendTextString("application/smil".getBytes());
        mOut = saved;
        appendValueLength(value.size());
        mOut.write(value.toByteArray(), 0, value.size());
    }

    private void appendBody(PduBody body) throws IOException {
        int count = body == null ? 0 : body.getPartsNum();
        // The part count goes first, as a uintvar.
        appendUintvar(count);
        for (int i = 0; i < count; i++) {
            PduPart part = body.getPart(i);
            // Part headers are buffered so their length can be written before them.
            ByteArrayOutputStream headers = new ByteArrayOutputStream();
            ByteArrayOutputStream saved = mOut;
            mOut = headers;
            appendPartContentType(part);
            byte[] location = part.getContentLocation();
            if (location != null) {
                appendOctet(0x8E);
                appendTextString(location);
            }
            byte[] contentId = part.getContentId();
            if (contentId != null) {
                // Content-ID (0xC0) is written as a quoted string in angle brackets, matching the
                // start parameter of a related body.
                appendOctet(0xC0);
                appendOctet(QUOTED_STRING_FLAG);
                appendTextString(("<" + new String(contentId) + ">").getBytes());
            }
            mOut = saved;

            // Read after mOut is restored; an IOException here ends make with null.
            byte[] data = getPartData(part);
            // Each part is laid out as header length, data length, headers, then data.
            appendUintvar(headers.size());
            appendUintvar(data.length);
            mOut.write(headers.toByteArray(), 0, headers.size());
            mOut.write(data, 0, data.length);
        }
    }

    private void appendPartContentType(PduPart part) {
        byte[] contentTypeBytes = part.getContentType();
        // A part without a type is sent as application/octet-stream.
        String contentType = contentTypeBytes == null ? "application/octet-stream" : new String(contentTypeBytes);
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        ByteArrayOutputStream saved = mOut;
        mOut = value;
        // A type found in PduParser.CONTENT_TYPES goes as a short integer of its index; any other
        // type goes as a text string.
        int index = indexOfContentType(contentType);
        if (index >= 0) {
            appendShortInteger(index);
        } else {
            appendTextString(contentType.getBytes());
        }
        // A charset of 0 means none and adds no Charset (0x81) parameter.
        if (part.getCharset() != 0) {
            appendOctet(0x81);
            appendIntegerValue(part.getCharset());
        }
        // The Name (0x85) parameter falls back to the content location when the part has no name.
        byte[] name = part.getName() != null ? part.getName() : part.getContentLocation();
        if (name != null) {
            appendOctet(0x85);
            appendTextString(name);
        }
        mOut = saved;
        appendValueLength(value.size());
        mOut.write(value.toByteArray(), 0, value.size());
    }

    private byte[] getPartData(PduPart part) throws IOException {
        // Data held in memory is preferred over the data URI.
        if (part.getData() != null) {
            return part.getData();
        }
        Uri uri = part.getDataUri();
        // With no URI or no resolver, the part is still written, with zero data bytes.
        if (uri == null || mResolver == null) {
            return new byte[0];
        }
        InputStream in = mResolver.openInputStream(uri);
        if (in == null) {
            throw new IOException("no data at " + uri);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * A linear search that ignores case; -1 when the type is not listed.
     */
    private static int indexOfContentType(String contentType) {
        for (int i = 0; i < PduParser.CONTENT_TYPES.length; i++) {
            if (PduParser.CONTENT_TYPES[i].equalsIgnoreCase(contentType)) {
                return i;
            }
        }
        return -1;
    }

    private void appendOctet(int value) {
        mOut.write(value);
    }

    private void appendShortInteger(int value) {
        // Sets the high bit: 0x12 is written as 0x92.
        mOut.write((value | 0x80) & 0xFF);
    }

    private void appendLongInteger(long value) {
        // Counts the significant bytes, capped at 8, then writes that count and the bytes with the
        // most significant first; 300 (0x012C) gives 02 01 2C, and 0 gives 01 00.
        int size = 0;
        for (long temp = value; temp != 0 && size < 8; temp >>>= 8) {
            size++;
        }
        if (size == 0) {
            size = 1;
        }
        appendOctet(size);
        for (int shift = (size - 1) * 8; shift >= 0; shift -= 8) {
            appendOctet((int) ((value >>> shift) & 0xFF));
        }
    }

    private void appendIntegerValue(long value) {
        // Values below 0x80 take one octet, so UTF-8 (0x6A) becomes EA; larger ones, such as Big5
        // (0x07EA), become 02 07 EA.
        if (value < 0x80) {
            appendShortInteger((int) value);
        } else {
            appendLongInteger(value);
        }
    }

    private void appendTextString(byte[] text) {
        // Empty text is written as the terminating 0 alone.
        if (text.length > 0 && (text[0] & 0xFF) > 0x7F) {
            appendOctet(QUOTE);
        }
        mOut.write(text, 0, text.length);
        appendOctet(0);
    }

    private void appendEncodedString(EncodedStringValue value) {
        int charset = value.getCharacterSet();
        byte[] text = value.getTextString();
        // Charset 0 or US-ASCII is sent as plain text; other charsets as value length, charset and
        // text, so UTF-8 "Hi" gives 04 EA 48 69 00.
        if (charset == 0 || charset == EncodedStringValue.US_ASCII) {
            appendTextString(text);
            return;
        }
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        ByteArrayOutputStream saved = mOut;
        mOut = encoded;
        appendIntegerValue(charset);
        appendTextString(text);
        mOut = saved;
        appendValueLength(encoded.size());
        mOut.write(encoded.toByteArray(), 0, encoded.size());
    }

    private void appendValueLength(long length) {
        // Lengths up to 30 take one octet (30 gives 1E); 200 gives 1F 81 48.
        if (length <= SHORT_LENGTH_MAX) {
            appendOctet((int) length);
        } else {
            appendOctet(LENGTH_QUOTE);
            appendUintvar(length);
        }
    }

    private void appendUintvar(long value) {
        // Seven bits per octet, most significant first, with the high bit set on all but the last;
        // 200 gives 81 48, and 0 gives 00.
        int count = 1;
        for (long temp = value >>> 7; temp != 0; temp >>>= 7) {
            count++;
        }
        for (int i = count - 1; i >= 0; i--) {
            int b = (int) ((value >>> (7 * i)) & 0x7F);
            appendOctet(i == 0 ? b : b | 0x80);
        }
    }
}
