/*
 * Decodes a binary MMS PDU held in a byte array in one forward pass over a single
 * ByteArrayInputStream that every method reads from. parse() has parseHeaders read header fields
 * until the Content-Type field, which ends the header block. checkMandatoryHeader then applies a
 * per-message-type check, and for send-req and retrieve-conf parseBody reads the remaining bytes
 * as parts, using the content-type parameters that header parsing saved in mContentTypeParams. The
 * static helpers decode the WSP primitives (uintvar, value-length, integers, strings) and peek one
 * octet with mark/reset. Malformed input throws RuntimeExceptions, which parse() turns into a null
 * result.
 */
package com.galtedex.coshipdialer.mms.pdu;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;

/**
 * Reads an MMS PDU in its binary WAP encoding (OMA MMS encapsulation over WSP): the header
 * fields, and the multipart body of the kinds that carry content. parse() gives a NotificationInd
 * for an M-Notification.ind and a GenericPdu for the other kinds, or null for data that is not a
 * well-formed PDU.
 */
public class PduParser {
    private static final String TAG = "PduParser";

    /**
     * Octet that may lead a Text-string; parseWapString drops it rather than keeping it as text.
     */
    private static final int QUOTE = 127;
    /**
     * The '"' that leads a Quoted-string; it is dropped only when parseWapString is called with
     * quoted set, as for Content-ID.
     */
    private static final int QUOTED_STRING_FLAG = 34;
    /**
     * As a first octet, 0 to 31 marks a length-prefixed value; 31 itself means a uintvar length
     * follows.
     */
    private static final int LENGTH_QUOTE = 31;
    /**
     * Largest length a single octet can carry; also the largest octet count parseLongInteger
     * accepts.
     */
    private static final int SHORT_LENGTH_MAX = 30;
    /**
     * Terminator of every WAP string; it is consumed but not kept.
     */
    private static final int END_STRING_FLAG = 0;

    // Well-known parameters of a content type (WSP), as they stand on the wire
    private static final int P_CHARSET = 0x81;
    private static final int P_TYPE = 0x83;
    private static final int P_DEP_NAME = 0x85;
    private static final int P_DEP_FILENAME = 0x86;
    /**
     * Its value is a media type, stored under the same "type" key as P_TYPE but as bytes instead
     * of a Long.
     */
    private static final int P_CT_MR_TYPE = 0x89;
    private static final int P_DEP_START = 0x8A;
    private static final int P_NAME = 0x97;
    private static final int P_FILENAME = 0x98;
    private static final int P_START = 0x99;

    // Part header fields (WSP)
    private static final int P_CONTENT_LOCATION = 0x8E;
    private static final int P_CONTENT_ID = 0xC0;
    /**
     * The deprecated and current codes are handled alike in parsePartHeaders.
     */
    private static final int P_DEP_CONTENT_DISPOSITION = 0xAE;
    private static final int P_CONTENT_DISPOSITION = 0xC5;

    /** Keys of the parameters a content type may bring. */
    static final String PARAM_CHARSET = "charset";
    /**
     * PARAM_CHARSET maps to an Integer; PARAM_TYPE to a Long or a byte[], depending on which
     * parameter code set it; the rest to byte[].
     */
    static final String PARAM_TYPE = "type";
    static final String PARAM_START = "start";
    static final String PARAM_NAME = "name";
    static final String PARAM_FILENAME = "filename";

    /** The WSP well-known media types, by their short-integer value. */
    static final String[] CONTENT_TYPES = new String[] {
            "*/*", "text/*", "text/html", "text/plain", "text/x-hdml", "text/x-ttml", "text/x-vCalendar",
            "text/x-vCard", "text/vnd.wap.wml", "text/vnd.wap.wmlscript", "text/vnd.wap.wta-event",
            "multipart/*", "multipart/mixed", "multipart/form-data", "multipart/byterantes",
            "multipart/alternative", "application/*", "application/java-vm",
            "application/x-www-form-urlencoded", "application/x-hdmlc", "application/vnd.wap.wmlc",
            "application/vnd.wap.wmlscriptc", "application/vnd.wap.wta-eventc", "application/vnd.wap.uaprof",
            "application/vnd.wap.wtls-ca-certificate", "application/vnd.wap.wtls-user-certificate",
            "application/x-x509-ca-cert", "application/x-x509-user-cert", "image/*", "image/gif",
            "image/jpeg", "image/tiff", "image/png", "image/vnd.wap.wbmp", "application/vnd.wap.multipart.*",
            "application/vnd.wap.multipart.mixed", "application/vnd.wap.multipart.form-data",
            "application/vnd.wap.multipart.byteranges", "application/vnd.wap.multipart.alternative",
            "application/xml", "text/xml", "application/vnd.wap.wbxml", "application/x-x968-cross-cert",
            "application/x-x968-ca-cert", "application/x-x968-user-cert", "text/vnd.wap.si",
            "application/vnd.wap.sic", "text/vnd.wap.sl", "application/vnd.wap.slc", "text/vnd.wap.co",
            "application/vnd.wap.coc", "application/vnd.wap.multipart.related", "application/vnd.wap.sia",
            "text/vnd.wap.connectivity-xml", "application/vnd.wap.connectivity-wbxml",
            "application/pkcs7-mime", "application/vnd.wap.hashed-certificate",
            "application/vnd.wap.signed-certificate", "application/vnd.wap.cert-response",
            "application/xhtml+xml", "application/wml+xml", "text/css", "application/vnd.wap.mms-message",
            "application/vnd.wap.rollover-certificate", "application/vnd.wap.locc+wbxml",
            "application/vnd.wap.loc+xml", "application/vnd.syncml.dm+wbxml", "application/vnd.syncml.dm+xml",
            "application/vnd.syncml.notification", "application/vnd.wap.xhtml+xml", "application/vnd.wv.csp.cir",
            "application/vnd.oma.dd+xml", "application/vnd.oma.drm.message", "application/vnd.oma.drm.content",
            "application/vnd.oma.drm.rights+xml", "application/vnd.oma.drm.rights+wbxml" };

    /**
     * The single cursor shared by all parsing steps; positions are measured with available(), so
     * start minus available() gives the bytes consumed since start.
     */
    private final ByteArrayInputStream mPduDataStream;
    /**
     * Set by parse(); mBody stays null for message types that carry no body.
     */
    private PduHeaders mHeaders;
    private PduBody mBody;
    /** Parameters of the message's own content type, such as the start part. */
    private HashMap<String, Object> mContentTypeParams;

    /**
     * A null array is read as an empty PDU, so no later step has to check for null.
     */
    public PduParser(byte[] pduDataStream) {
        mPduDataStream = new ByteArrayInputStream(pduDataStream == null ? new byte[0] : pduDataStream);
    }

    /**
     * The stream is consumed as it is read, so a second call continues from wherever the first one
     * stopped; call it once per parser.
     */
    public GenericPdu parse() {
        try {
            // Any decoding failure inside the headers, such as a bad length or a value cut off at
            // the end, arrives here as a RuntimeException.
            mHeaders = parseHeaders(mPduDataStream);
        } catch (RuntimeException e) {
            Log.e(TAG, "parse: bad headers, e=" + e);
            return null;
        }
        if (mHeaders == null || !checkMandatoryHeader(mHeaders)) {
            Log.w(TAG, "parse: missing mandatory headers");
            return null;
        }
        // Only send-req and retrieve-conf have their body read; for other types any bytes after
        // the content type are left unread.
        int messageType = mHeaders.getOctet(PduHeaders.MESSAGE_TYPE);
        if (messageType == PduHeaders.MESSAGE_TYPE_SEND_REQ || messageType == PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF) {
            byte[] contentType = mHeaders.getTextString(PduHeaders.CONTENT_TYPE);
            try {
                // parseHeaders returned right after the Content-Type value, so the stream now sits
                // at the first body byte and mContentTypeParams holds that type's parameters.
                mBody = parseBody(mPduDataStream, contentType == null ? null : new String(contentType));
            } catch (RuntimeException e) {
                Log.e(TAG, "parse: bad body, e=" + e);
                return null;
            }
        }
        GenericPdu pdu;
        if (messageType == PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND) {
            pdu = new NotificationInd(mHeaders);
        } else {
            pdu = new GenericPdu(mHeaders);
        }
        // For body-less types this sets a null body.
        pdu.setBody(mBody);
        return pdu;
    }

    /**
     * Reads field after field until the stream ends or Content-Type is read; each field code has
     * the high bit set, and values follow the encoding the field's case picks.
     */
    private PduHeaders parseHeaders(ByteArrayInputStream pduDataStream) {
        PduHeaders headers = new PduHeaders();
        while (pduDataStream.available() > 0) {
            // Marked so that a text header can be reread from its first byte.
            pduDataStream.mark(1);
            int field = extractByteValue(pduDataStream);
            if (field < 0x80) {
                // an application header: token text, then its text value
                pduDataStream.reset();
                parseWapString(pduDataStream, false);
                parseWapString(pduDataStream, false);
                continue;
            }
            switch (field) {
            case PduHeaders.MESSAGE_TYPE:
            case PduHeaders.DELIVERY_REPORT:
            case PduHeaders.PRIORITY:
            case PduHeaders.READ_REPORT:
            case PduHeaders.REPORT_ALLOWED:
            case PduHeaders.RESPONSE_STATUS:
            case PduHeaders.SENDER_VISIBILITY:
            case PduHeaders.STATUS:
            case PduHeaders.RETRIEVE_STATUS:
            case PduHeaders.READ_STATUS:
            case PduHeaders.REPLY_CHARGING:
            case PduHeaders.STORE:
            case PduHeaders.MM_STATE:
            case PduHeaders.STORE_STATUS:
            case PduHeaders.STORED:
            case PduHeaders.TOTALS:
            case PduHeaders.QUOTAS:
            case PduHeaders.DISTRIBUTION_INDICATOR:
            case PduHeaders.RECOMMENDED_RETRIEVAL_MODE:
            case PduHeaders.CONTENT_CLASS:
            case PduHeaders.DRM_CONTENT:
            case PduHeaders.ADAPTATION_ALLOWED:
            case PduHeaders.CANCEL_STATUS:
                // The raw octet is stored unmasked, e.g. 0x80 stays 0x80.
                headers.setOctet(extractByteValue(pduDataStream), field);
                break;
            case PduHeaders.MMS_VERSION:
                // Version is a short integer; 0x92 & 0x7F gives 0x12, i.e. major 1 in the upper
                // bits and minor 2 in the low four.
                headers.setOctet(parseShortInteger(pduDataStream), field);
                break;
            case PduHeaders.DATE:
            case PduHeaders.MESSAGE_SIZE:
            case PduHeaders.REPLY_CHARGING_SIZE:
            case PduHeaders.MESSAGE_COUNT:
            case PduHeaders.START:
            case PduHeaders.LIMIT:
                headers.setLongInteger(parseLongInteger(pduDataStream), field);
                break;
            case PduHeaders.CONTENT_LOCATION:
            case PduHeaders.MESSAGE_ID:
            case PduHeaders.TRANSACTION_ID:
            case PduHeaders.REPLY_CHARGING_ID:
            case PduHeaders.APPLIC_ID:
            case PduHeaders.REPLY_APPLIC_ID:
            case PduHeaders.AUX_APPLIC_ID:
            case PduHeaders.REPLACE_ID:
            case PduHeaders.CANCEL_ID:
                headers.setTextString(parseWapString(pduDataStream, false), field);
                break;
            case PduHeaders.SUBJECT:
            case PduHeaders.RESPONSE_TEXT:
            case PduHeaders.RETRIEVE_TEXT:
            case PduHeaders.STATUS_TEXT:
            case PduHeaders.STORE_STATUS_TEXT:
            case PduHeaders.RECOMMENDED_RETRIEVAL_MODE_TEXT:
                headers.setEncodedStringValue(parseEncodedStringValue(pduDataStream), field);
                break;
            case PduHeaders.TO:
            case PduHeaders.CC:
            case PduHeaders.BCC: {
                // Each occurrence is appended, so several To, Cc or Bcc fields build a list; a
                // value missing at the end of the stream is skipped.
                EncodedStringValue value = parseEncodedStringValue(pduDataStream);
                if (value != null) {
                    headers.appendEncodedStringValue(stripAddressType(value), field);
                }
                break;
            }
            case PduHeaders.FROM: {
                // Value-length (Address-present-token Encoded-string-value | Insert-address-token)
                int length = parseValueLength(pduDataStream);
                int start = pduDataStream.available();
                int token = extractByteValue(pduDataStream);
                if (token == 0x80) {
                    EncodedStringValue from = parseEncodedStringValue(pduDataStream);
                    if (from != null) {
                        headers.setEncodedStringValue(stripAddressType(from), field);
                    }
                }
                skipTo(pduDataStream, start, length);
                break;
            }
            case PduHeaders.EXPIRY:
            case PduHeaders.DELIVERY_TIME:
            case PduHeaders.REPLY_CHARGING_DEADLINE: {
                // Value-length (Absolute-token Date-value | Relative-token Delta-seconds-value)
                int length = parseValueLength(pduDataStream);
                // Captured after the length octets, so it marks the start of the counted bytes.
                int start = pduDataStream.available();
                int token = extractByteValue(pduDataStream);
                long time = parseLongInteger(pduDataStream);
                // A relative value is delta seconds from now and becomes absolute seconds: with
                // now at 1000 s and a delta of 3600, the stored time is 4600.
                if (token == 0x81) {
                    time += System.currentTimeMillis() / 1000;
                }
                headers.setLongInteger(time, field);
                skipTo(pduDataStream, start, length);
                break;
            }
            case PduHeaders.MESSAGE_CLASS: {
                // Marked so that a text class can be reread from its first octet when it is not
                // one of the four tokens.
                pduDataStream.mark(1);
                int value = extractByteValue(pduDataStream);
                String messageClass = null;
                if (value == 0x80) {
                    messageClass = PduHeaders.MESSAGE_CLASS_PERSONAL_STR;
                } else if (value == 0x81) {
                    messageClass = PduHeaders.MESSAGE_CLASS_ADVERTISEMENT_STR;
                } else if (value == 0x82) {
                    messageClass = PduHeaders.MESSAGE_CLASS_INFORMATIONAL_STR;
                } else if (value == 0x83) {
                    messageClass = PduHeaders.MESSAGE_CLASS_AUTO_STR;
                } else {
                    // Not a token, so the octet just read is the start of a text class name.
                    pduDataStream.reset();
                    headers.setTextString(parseWapString(pduDataStream, false), field);
                }
                if (messageClass != null) {
                    headers.setTextString(messageClass.getBytes(), field);
                }
                break;
            }
            case PduHeaders.CONTENT_TYPE: {
                // A fresh map per Content-Type field; parseBody and isStartPart read it later to
                // find the charset and the start part.
                mContentTypeParams = new HashMap<String, Object>();
                byte[] contentType = parseContentType(pduDataStream, mContentTypeParams);
                if (contentType != null) {
                    headers.setTextString(contentType, PduHeaders.CONTENT_TYPE);
                }
                // the body follows the content type
                return headers;
            }
            default:
                // a field this code does not read: step over its value
                skipWapValue(pduDataStream);
                break;
            }
        }
        return headers;
    }

    /**
     * Every kind needs its type and version; most also need a transaction id, and some their
     * further fields.
     */
    private static boolean checkMandatoryHeader(PduHeaders headers) {
        int messageType = headers.getOctet(PduHeaders.MESSAGE_TYPE);
        // A version of 0 counts as missing for every type.
        if (headers.getOctet(PduHeaders.MMS_VERSION) == 0) {
            return false;
        }
        // The checks treat an octet of 0, a long of -1 and a null text as a missing field; any
        // message type not listed is rejected.
        switch (messageType) {
        case PduHeaders.MESSAGE_TYPE_SEND_REQ:
            return headers.getTextString(PduHeaders.CONTENT_TYPE) != null
                    && headers.getTextString(PduHeaders.TRANSACTION_ID) != null;
        case PduHeaders.MESSAGE_TYPE_SEND_CONF:
            return headers.getOctet(PduHeaders.RESPONSE_STATUS) != 0
                    && headers.getTextString(PduHeaders.TRANSACTION_ID) != null;
        case PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND:
            // Expiry was already turned into absolute seconds by parseHeaders, so both header
            // forms pass here.
            return headers.getTextString(PduHeaders.CONTENT_LOCATION) != null
                    && headers.getLongInteger(PduHeaders.EXPIRY) != -1
                    && headers.getTextString(PduHeaders.TRANSACTION_ID) != null
                    && headers.getLongInteger(PduHeaders.MESSAGE_SIZE) != -1;
        case PduHeaders.MESSAGE_TYPE_NOTIFYRESP_IND:
        case PduHeaders.MESSAGE_TYPE_ACKNOWLEDGE_IND:
            return headers.getTextString(PduHeaders.TRANSACTION_ID) != null;
        case PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF:
            return headers.getTextString(PduHeaders.CONTENT_TYPE) != null && headers.getLongInteger(PduHeaders.DATE) != -1;
        case PduHeaders.MESSAGE_TYPE_DELIVERY_IND:
            return headers.getTextString(PduHeaders.MESSAGE_ID) != null && headers.getOctet(PduHeaders.STATUS) != 0;
        case PduHeaders.MESSAGE_TYPE_READ_REC_IND:
        case PduHeaders.MESSAGE_TYPE_READ_ORIG_IND:
            return headers.getTextString(PduHeaders.MESSAGE_ID) != null && headers.getOctet(PduHeaders.READ_STATUS) != 0;
        default:
            return false;
        }
    }

    /**
     * The parts of a multipart body; a body of one other type becomes a single part.
     */
    private PduBody parseBody(ByteArrayInputStream pduDataStream, String contentType) {
        // A null content type takes the multipart path below.
        PduBody body = new PduBody();
        // A single-part body is the whole rest of the stream; its charset comes from the message's
        // own content-type parameters.
        if (contentType != null && !contentType.startsWith("application/vnd.wap.multipart.")
                && !contentType.startsWith("multipart/")) {
            PduPart part = new PduPart();
            part.setContentType(contentType.getBytes());
            Object charset = mContentTypeParams == null ? null : mContentTypeParams.get(PARAM_CHARSET);
            if (charset instanceof Integer) {
                part.setCharset((Integer) charset);
            }
            byte[] data = new byte[pduDataStream.available()];
            pduDataStream.read(data, 0, data.length);
            part.setData(data);
            body.addPart(part);
            return body;
        }
        // A multipart type with no bytes left gives an empty body, not an error.
        if (pduDataStream.available() <= 0) {
            return body;
        }
        // Multipart layout: a uintvar part count, then per part a header length, a data length,
        // the content type and further headers, then the data.
        int count = parseUnsignedInt(pduDataStream);
        for (int i = 0; i < count; i++) {
            int headerLength = parseUnsignedInt(pduDataStream);
            int dataLength = parseUnsignedInt(pduDataStream);
            PduPart part = new PduPart();
            // Remembered so that the bytes the content type takes can be subtracted from the
            // declared header length.
            int startPos = pduDataStream.available();
            HashMap<String, Object> params = new HashMap<String, Object>();
            byte[] partContentType = parseContentType(pduDataStream, params);
            // A part whose content type cannot be read gets application/octet-stream.
            part.setContentType(partContentType != null ? partContentType : "application/octet-stream".getBytes());
            if (params.get(PARAM_NAME) instanceof byte[]) {
                part.setName((byte[]) params.get(PARAM_NAME));
            }
            if (params.get(PARAM_FILENAME) instanceof byte[]) {
                part.setFilename((byte[]) params.get(PARAM_FILENAME));
            }
            if (params.get(PARAM_CHARSET) instanceof Integer) {
                part.setCharset((Integer) params.get(PARAM_CHARSET));
            }
            int endPos = pduDataStream.available();
            // Declared header length minus the bytes the content type used, e.g. 20 - 8 = 12 bytes
            // of further part headers; a negative result means the content type overran its
            // declared space.
            int partHeaderLength = headerLength - (startPos - endPos);
            if (partHeaderLength > 0) {
                parsePartHeaders(pduDataStream, part, partHeaderLength);
            } else if (partHeaderLength < 0) {
                throw new IllegalStateException("part headers shorter than their content type");
            }
            // A declared length larger than what remains fails the whole parse instead of giving a
            // short part.
            if (dataLength > pduDataStream.available()) {
                throw new IllegalStateException("part data runs past the end");
            }
            byte[] data = new byte[dataLength];
            pduDataStream.read(data, 0, dataLength);
            part.setData(data);
            // The start part goes first; all other parts keep their wire order.
            if (isStartPart(part)) {
                body.addPart(0, part);
            } else {
                body.addPart(part);
            }
        }
        return body;
    }

    /** The part the body's "start" parameter names, which goes first. */
    private boolean isStartPart(PduPart part) {
        // Without a start parameter no part is moved to the front.
        if (mContentTypeParams == null || !(mContentTypeParams.get(PARAM_START) instanceof byte[])) {
            return false;
        }
        String start = new String((byte[]) mContentTypeParams.get(PARAM_START));
        // Angle brackets are dropped from both sides, so a start of "<a1>" matches a Content-ID of
        // "a1" and the other way round.
        if (start.startsWith("<") && start.endsWith(">") && start.length() > 1) {
            start = start.substring(1, start.length() - 1);
        }
        if (part.getContentId() == null) {
            return false;
        }
        String contentId = new String(part.getContentId());
        if (contentId.startsWith("<") && contentId.endsWith(">") && contentId.length() > 1) {
            contentId = contentId.substring(1, contentId.length() - 1);
        }
        return start.equals(contentId);
    }

    /**
     * Reads part headers until length bytes are used or the stream ends; each header is read by
     * its first octet.
     */
    private void parsePartHeaders(ByteArrayInputStream pduDataStream, PduPart part, int length) {
        int startPos = pduDataStream.available();
        while (startPos - pduDataStream.available() < length && pduDataStream.available() > 0) {
            pduDataStream.mark(1);
            int header = extractByteValue(pduDataStream);
            switch (header) {
            case P_CONTENT_LOCATION:
                part.setContentLocation(parseWapString(pduDataStream, false));
                break;
            case P_CONTENT_ID:
                // Content-ID may be a Quoted-string, so a leading '"' is dropped.
                part.setContentId(parseWapString(pduDataStream, true));
                break;
            case P_DEP_CONTENT_DISPOSITION:
            case P_CONTENT_DISPOSITION: {
                // The disposition and its parameters share one value length, counted from start.
                int valueLength = parseValueLength(pduDataStream);
                int start = pduDataStream.available();
                pduDataStream.mark(1);
                int value = extractByteValue(pduDataStream);
                // The three well-known disposition tokens become their text names; any other octet
                // starts a text disposition, reread from the mark.
                if (value == PduPart.DISPOSITION_FROM_DATA) {
                    part.setContentDisposition("from-data".getBytes());
                } else if (value == PduPart.DISPOSITION_ATTACHMENT) {
                    part.setContentDisposition("attachment".getBytes());
                } else if (value == PduPart.DISPOSITION_INLINE) {
                    part.setContentDisposition("inline".getBytes());
                } else {
                    pduDataStream.reset();
                    part.setContentDisposition(parseWapString(pduDataStream, false));
                }
                // a filename parameter may follow
                while (start - pduDataStream.available() < valueLength && pduDataStream.available() > 0) {
                    int param = extractByteValue(pduDataStream);
                    if (param == P_FILENAME || param == P_DEP_FILENAME) {
                        part.setFilename(parseWapString(pduDataStream, false));
                    } else {
                        skipWapValue(pduDataStream);
                    }
                }
                // Lands on the end of the disposition value however much the loop read.
                skipTo(pduDataStream, start, valueLength);
                break;
            }
            default:
                // Below 0x80 the header is text (name, then value), so the consumed octet is
                // reread; a well-known code has its value skipped.
                if (header < 0x80) {
                    // an application header: token text, then its text value
                    pduDataStream.reset();
                    parseWapString(pduDataStream, false);
                    parseWapString(pduDataStream, false);
                } else {
                    skipWapValue(pduDataStream);
                }
                break;
            }
        }
    }

    /**
     * Content-type-value: a well-known media type (short integer), a media type text, or the
     * general form (value length, media type, parameters). The parameters go into params.
     */
    static byte[] parseContentType(ByteArrayInputStream pduDataStream, HashMap<String, Object> params) {
        // Peek only: the first octet picks the form, and reset leaves it for the chosen reader.
        pduDataStream.mark(1);
        int first = extractByteValue(pduDataStream);
        pduDataStream.reset();
        // End of stream gives no content type.
        if (first < 0) {
            return null;
        }
        // General form, e.g. 03 83 81 EA: length 3, 0x83 gives index 3, text/plain, then 0x81 is
        // charset with short integer 0xEA, so 106; after 3 bytes the loop stops.
        if (first <= LENGTH_QUOTE) {
            int length = parseValueLength(pduDataStream);
            int start = pduDataStream.available();
            byte[] contentType = parseMediaType(pduDataStream);
            while (start - pduDataStream.available() < length && pduDataStream.available() > 0) {
                parseContentTypeParam(pduDataStream, params);
            }
            // Skips any parameter bytes the loop left, so the caller resumes right after the
            // value.
            skipTo(pduDataStream, start, length);
            return contentType;
        }
        // Otherwise the value is a bare well-known short integer or a media type text.
        return parseMediaType(pduDataStream);
    }

    private static byte[] parseMediaType(ByteArrayInputStream pduDataStream) {
        pduDataStream.mark(1);
        int first = extractByteValue(pduDataStream);
        if (first >= 0x80) {
            // The low seven bits index CONTENT_TYPES, e.g. 0x83 gives 3 (text/plain) and 0x9E
            // gives 30 (image/jpeg); an index past the table gives null.
            int index = first & 0x7F;
            return index < CONTENT_TYPES.length ? CONTENT_TYPES[index].getBytes() : null;
        }
        pduDataStream.reset();
        // A first octet up to 31 is the length octet of a long integer holding the index.
        if (first <= LENGTH_QUOTE) {
            // Integer-value (long form) of a well-known media type
            long index = parseLongInteger(pduDataStream);
            return index < CONTENT_TYPES.length ? CONTENT_TYPES[(int) index].getBytes() : null;
        }
        // Anything else is the media type as text.
        return parseWapString(pduDataStream, false);
    }

    private static void parseContentTypeParam(ByteArrayInputStream pduDataStream, HashMap<String, Object> params) {
        // Marked so that a text parameter name can be reread from its first octet.
        pduDataStream.mark(1);
        int param = extractByteValue(pduDataStream);
        switch (param) {
        case P_CHARSET: {
            pduDataStream.mark(1);
            int first = extractByteValue(pduDataStream);
            pduDataStream.reset();
            // A high-bit octet is a short integer and 0 to 30 is a long integer's length; other
            // octets begin text, which is read and not stored.
            if (first >= 0x80 || first <= SHORT_LENGTH_MAX) {
                params.put(PARAM_CHARSET, (int) parseIntegerValue(pduDataStream));
            } else {
                // "*" or a charset name
                parseWapString(pduDataStream, false);
            }
            break;
        }
        case P_TYPE:
            // Stored as a Long from parseIntegerValue.
            params.put(PARAM_TYPE, parseIntegerValue(pduDataStream));
            break;
        case P_CT_MR_TYPE:
            params.put(PARAM_TYPE, parseMediaType(pduDataStream));
            break;
        case P_START:
        case P_DEP_START:
            params.put(PARAM_START, parseWapString(pduDataStream, false));
            break;
        case P_NAME:
        case P_DEP_NAME:
            params.put(PARAM_NAME, parseWapString(pduDataStream, false));
            break;
        case P_FILENAME:
        case P_DEP_FILENAME:
            params.put(PARAM_FILENAME, parseWapString(pduDataStream, false));
            break;
        default:
            // A name below 0x80 is text, so it is reread and then its value skipped; a well-known
            // code not listed above has just its value skipped.
            if (param < 0x80) {
                // untyped parameter: token text, then an integer or text value
                pduDataStream.reset();
                parseWapString(pduDataStream, false);
            }
            skipWapValue(pduDataStream);
            break;
        }
    }

    /**
     * A recipient or sender address without its "/TYPE=..." suffix.
     */
    private static EncodedStringValue stripAddressType(EncodedStringValue value) {
        // E.g. "12345/TYPE=PLMN" becomes "12345"; an index of 0 or no match keeps the value as it
        // is.
        String address = value.getString();
        int index = address.indexOf("/TYPE=");
        if (index > 0) {
            // The charset is kept, but the stripped text is re-encoded with the platform's default
            // charset.
            return new EncodedStringValue(value.getCharacterSet(), address.substring(0, index).getBytes());
        }
        return value;
    }

    /**
     * Encoded-string-value: a text string, or value length, charset and text string.
     */
    static EncodedStringValue parseEncodedStringValue(ByteArrayInputStream pduDataStream) {
        pduDataStream.mark(1);
        int first = extractByteValue(pduDataStream);
        pduDataStream.reset();
        if (first < 0) {
            return null;
        }
        // A plain text string carries no charset, so 0 is stored.
        int charset = 0;
        if (first <= LENGTH_QUOTE) {
            int length = parseValueLength(pduDataStream);
            int start = pduDataStream.available();
            // The charset is an Integer-value, short or long form.
            charset = (int) parseIntegerValue(pduDataStream);
            byte[] text = parseWapString(pduDataStream, false);
            // The value length counts charset and text, so this lands on the next field even if
            // the text ended early.
            skipTo(pduDataStream, start, length);
            return text == null ? null : new EncodedStringValue(charset, text);
        }
        byte[] text = parseWapString(pduDataStream, false);
        return text == null ? null : new EncodedStringValue(charset, text);
    }

    /**
     * Text-string or Quoted-string (quoted: a Content-ID): up to the 0 that ends it, without the
     * quote that may lead it.
     */
    static byte[] parseWapString(ByteArrayInputStream pduDataStream, boolean quoted) {
        // Returns null only at end of stream; a lone 0 gives an empty array.
        pduDataStream.mark(1);
        int first = extractByteValue(pduDataStream);
        if (first < 0) {
            return null;
        }
        // A leading QUOTE is always dropped; a leading '"' is dropped only in quoted mode; any
        // other first octet is text and is reread.
        if (first != QUOTE && !(quoted && first == QUOTED_STRING_FLAG)) {
            pduDataStream.reset();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        // Stops at the terminator, which is consumed, or at the end of the stream.
        while ((b = pduDataStream.read()) != -1 && b != END_STRING_FLAG) {
            out.write(b);
        }
        return out.toByteArray();
    }

    static int extractByteValue(ByteArrayInputStream pduDataStream) {
        // Returns 0 to 255, or -1 at end of stream; callers test for negatives.
        return pduDataStream.read();
    }

    static int parseShortInteger(ByteArrayInputStream pduDataStream) {
        // The high bit only marks a short integer, e.g. 0x92 gives 18.
        return extractByteValue(pduDataStream) & 0x7F;
    }

    /** Long-integer: a short length (1 to 30) and that many octets, most significant first. */
    static long parseLongInteger(ByteArrayInputStream pduDataStream) {
        // A count above 30 is not a long integer and fails the parse.
        int count = extractByteValue(pduDataStream);
        if (count < 0 || count > SHORT_LENGTH_MAX) {
            throw new IllegalStateException("bad long integer length " + count);
        }
        long result = 0;
        for (int i = 0; i < count; i++) {
            int b = extractByteValue(pduDataStream);
            if (b < 0) {
                throw new IllegalStateException("long integer runs past the end");
            }
            // Big-endian: 02 01 00 gives (1 << 8) | 0 = 256.
            result = (result << 8) | b;
        }
        return result;
    }

    /** Integer-value: a short integer or a long integer. */
    static long parseIntegerValue(ByteArrayInputStream pduDataStream) {
        pduDataStream.mark(1);
        int first = extractByteValue(pduDataStream);
        pduDataStream.reset();
        // A set high bit means a one-octet short integer; otherwise the octet is a long integer's
        // length.
        if (first > 0x7F) {
            return parseShortInteger(pduDataStream);
        }
        return parseLongInteger(pduDataStream);
    }

    /** Uintvar: 7 bits per octet, the high bit marking that more follow. */
    static int parseUnsignedInt(ByteArrayInputStream pduDataStream) {
        int result = 0;
        int b = extractByteValue(pduDataStream);
        if (b < 0) {
            throw new IllegalStateException("uintvar runs past the end");
        }
        // Each octet with the high bit set adds seven bits and continues: 81 01 gives (1 << 7) | 1
        // = 129.
        while ((b & 0x80) != 0) {
            result = (result << 7) | (b & 0x7F);
            b = extractByteValue(pduDataStream);
            if (b < 0) {
                throw new IllegalStateException("uintvar runs past the end");
            }
        }
        return (result << 7) | (b & 0x7F);
    }

    /** Value-length: a short length (0 to 30), or 31 followed by a uintvar. */
    static int parseValueLength(ByteArrayInputStream pduDataStream) {
        int first = extractByteValue(pduDataStream);
        if (first < 0) {
            throw new IllegalStateException("value length runs past the end");
        }
        // 0 to 30 is the length itself; 31 introduces a uintvar, e.g. 1F 81 00 gives 128; 32 and
        // above are not lengths and fail the parse.
        if (first <= SHORT_LENGTH_MAX) {
            return first;
        }
        if (first == LENGTH_QUOTE) {
            return parseUnsignedInt(pduDataStream);
        }
        throw new IllegalStateException("bad value length " + first);
    }

    /**
     * Steps over one WSP value whose kind is read from its first octet.
     */
    static void skipWapValue(ByteArrayInputStream pduDataStream) {
        pduDataStream.mark(1);
        int first = extractByteValue(pduDataStream);
        // A high-bit octet is a whole one-octet short integer, already consumed; at end of stream
        // there is nothing to skip.
        if (first < 0 || first >= 0x80) {
            return;
        }
        pduDataStream.reset();
        // Length-prefixed values, long integers included, are skipped by their length; anything
        // else is read as a text string up to its terminator.
        if (first <= LENGTH_QUOTE) {
            int length = parseValueLength(pduDataStream);
            pduDataStream.skip(length);
        } else {
            parseWapString(pduDataStream, false);
        }
    }

    /** Moves on to the end of a value of the given length that began with start bytes left. */
    private static void skipTo(ByteArrayInputStream pduDataStream, int start, int length) {
        // E.g. start 50, available 46 means 4 read; with length 10 the stream skips 6 more; if as
        // much or more was read, nothing moves.
        int read = start - pduDataStream.available();
        if (read < length) {
            pduDataStream.skip(length - read);
        }
    }
}
