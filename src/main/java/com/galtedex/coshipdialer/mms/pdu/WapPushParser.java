/*
 * Decodes a binary WBXML push payload of the SI or SL kind, as the logged names put it, into a
 * WapPushPdu. parse() makes one forward pass over a single ByteArrayInputStream: it finds the
 * public identifier, reads the charset byte and the string table, then loops over tag bytes and
 * hands each attribute byte to a helper. The helpers share the stream's position and mark. Each
 * one marks before reading a byte, so it can reset and hand that byte back to the caller, or let a
 * helper re-read it. Results go straight into the wapPushPdu field as they are found. Failures
 * before the description tag make parse() return null, while a failed description is only logged.
 */
package com.galtedex.coshipdialer.mms.pdu;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public class WapPushParser {

    private static final String LOG_TAG = "WapPushParser";

    private static final boolean DEBUG = true;

    /**
     * Gates the extra public-identifier and href diagnostics; the other log() calls run regardless
     * of it.
     */
    private static final boolean LOCAL_LOGV = true;

    /**
     * Marker byte that parseWapString drops when it leads a text string; isText also rejects 127,
     * so it is never kept inside one.
     */
    private static final int QUOTE = 127;

    /**
     * Leading marker that parseWapString drops from a TYPE_QUOTED_STRING value.
     */
    private static final int QUOTED_STRING_FLAG = 34;

    /**
     * String types for parseWapString and getWapString: token strings keep only isTokenCharacter
     * bytes, the other two keep isText bytes and differ only in which leading marker is dropped.
     */
    private static final int TYPE_TEXT_STRING = 0;

    private static final int TYPE_QUOTED_STRING = 1;

    private static final int TYPE_TOKEN_STRING = 2;

    /**
     * The PDU under construction: created once per parser, filled in place by each parse step, and
     * returned by parse().
     */
    WapPushPdu wapPushPdu;

    /**
     * Single cursor shared by every step; its position and mark carry over between helpers and
     * between parse() calls, so parse() works from wherever a previous call left the stream.
     */
    private ByteArrayInputStream mPduDataStream = null;

    public WapPushParser(byte[] pduDataStream) {
        mPduDataStream = new ByteArrayInputStream(pduDataStream);
        wapPushPdu = new WapPushPdu();
    }

    /**
     * The steps must run in this order because each one consumes exactly the bytes the next one
     * expects to start on.
     */
    public WapPushPdu parse() {
        if ((mPduDataStream != null)) {
            // Any bytes before the public identifier are skipped, and the stream is left just past
            // it, so parseCharset reads the very next byte.
            if (-1 == parseVersionAndPublicid(mPduDataStream)) {
                log("error at parsing version and publicId");
                return null;
            } else {
                if (-1 == parseCharset(mPduDataStream)) {
                    log("error at parsing charset");
                    return null;
                } else {
                    // An empty string table, meaning a length byte of 0, stores "" as the text.
                    wapPushPdu.setText(parseStringTable(mPduDataStream));
                    boolean parseEnd = false;
                    // Only the SI branch repeats the loop, so an SI payload returns a PDU only
                    // once a description tag follows its attributes; if the bytes run out first,
                    // parseTag gives -1 and parse() returns null.
                    while (!parseEnd) {
                        int tag = parseTag(mPduDataStream);
                        if (WapPushToken.TAG_SI == tag) {
                            wapPushPdu.setWapPushType(WapPushPdu.WAP_PUSH_SI);
                            // SI content must open with the indication tag immediately after the
                            // SI tag.
                            if (WapPushToken.TAG_INDICATION != parseTag(mPduDataStream)) {
                                log("cannot find indication tag");
                                return null;
                            } else {
                                log("<indication>");
                                if (-1 == parseSiAttributeAndStoreResults(mPduDataStream)) {
                                    log("error at parsing attribute");
                                    return null;
                                }
                                parseEnd = false;
                            }
                        } else if (WapPushToken.TAG_SL == tag) {
                            wapPushPdu.setWapPushType(WapPushPdu.WAP_PUSH_SL);
                            if (-1 == parseSlAttributesAndStoreResults(mPduDataStream)) {
                                log("error at parsing attribute");
                                return null;
                            }
                            parseEnd = true;
                        } else if ((WapPushToken.TAG_DESCRIPTION == tag)) {
                            // A description that cannot be decoded is logged, the loop still ends,
                            // and the PDU is returned without a description.
                            if (-1 == parseDescriptionAndStoreResults(mPduDataStream)) {
                                log("error at parsing description");
                            }
                            parseEnd = true;
                        } else {
                            log("cannot find SI/SL/TEXT tag");
                            return null;
                        }
                    }
                    return wapPushPdu;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the offset of the first SI or SL public-identifier byte from the starting position
     * and leaves the stream just past it; the byte before it is logged as the version. For
     * example, bytes 0x02, 0x05 return 1 and log version 1.2. When no identifier is found, the
     * stream is reset to where the scan began and -1 is returned.
     */
    private static int parseVersionAndPublicid(ByteArrayInputStream pduDataStream) {
        if (pduDataStream != null) {
            int publicIdentifierAt = 0;
            int previousByte = 0;
            int currentByte = 0;

            // ByteArrayInputStream ignores the read limit, so mark(1) here and in every helper
            // does not restrict how far reading may go before reset().
            pduDataStream.mark(1);

            while (pduDataStream.available() > 0) {
                previousByte = currentByte;
                currentByte = extractByteValue(pduDataStream);
                if (currentByte == WapPushToken.TAG_SI_1_0_PUB_ID) {
                    if (LOCAL_LOGV)
                        log("found public identifier 0x05 at " + publicIdentifierAt);
                    // The version is only logged when a byte precedes the identifier; at offset 0,
                    // previousByte still holds its initial 0.
                    if (LOCAL_LOGV && publicIdentifierAt > 0) {
                        log("WBXML Version: " + getVersionNumberString(previousByte));
                        log("-//WAPFORUM//DTD// SI 1.0//EN");
                    }
                    return publicIdentifierAt;
                } else if (currentByte == WapPushToken.TAG_SL_1_0_PUB_ID) {
                    if (LOCAL_LOGV)
                        log("found public identifier 0x06 at " + publicIdentifierAt);
                    if (LOCAL_LOGV && publicIdentifierAt > 0) {
                        log("WBXML Version: " + getVersionNumberString(previousByte));
                        log("-//WAPFORUM//DTD// SL 1.0//EN");
                    }
                    return publicIdentifierAt;
                }

                publicIdentifierAt++;
            }

            pduDataStream.reset();
            return -1;
        } else {
            return -1;
        }
    }

    /**
     * Reads one charset byte, maps 106, 4, 3 and 23 to charset names (anything else to "UNKNOWN")
     * and stores the name for later description decoding. Returns the raw byte, so -1 only ever
     * means the stream was empty.
     */
    private int parseCharset(ByteArrayInputStream pduDataStream) {
        if ((pduDataStream != null) && (pduDataStream.available() != 0)) {
            int charset = extractByteValue(pduDataStream);
            String strCharset = "";
            if (charset == 106) {
                strCharset = "UTF-8";
            } else if (charset == 4) {
                strCharset = "iso-8859-1";
            } else if (charset == 3) {
                strCharset = "US-ASCII";
            } else if (charset == 23) {
                strCharset = "shift_JIS";
            } else {
                strCharset =  "UNKNOWN";
            }

            log("charset = " + strCharset);
            wapPushPdu.setCharset(strCharset);
            return charset;
        } else {
            return -1;
        }
    }

    /**
     * Splits a version byte into nibbles, using the high nibble plus one as the major number: 0x13
     * gives "2.3".
     */
    private static String getVersionNumberString(int byteValue) {
        int upperFourBits = (byteValue & 0xF0) >> 4;
        int lowerFourBits = byteValue & 0x0F;
        return String.valueOf(upperFourBits + 1) + "." + String.valueOf(lowerFourBits);
    }

    /**
     * Only a zero versus non-zero length byte matters here. When it is non-zero, the string is
     * read by parseWapString up to its zero terminator rather than for the given length, and
     * decoded with the platform default charset. Returns "" for an empty stream, a zero length, or
     * a string with no text bytes.
     */
    private static String parseStringTable(ByteArrayInputStream pduDataStream) {
        String siString = "";
        byte[] bVal;
        int length;
        if ((pduDataStream != null) && (pduDataStream.available() != 0)) {
            length = extractByteValue(pduDataStream);
            log("length = " + length);
            if (length == 0) {
                return siString;
            }

            bVal = parseWapString(pduDataStream, 0);
            if (bVal != null) {
                siString = new String(bVal);
            }
            log("Text: " + siString);
        }
        return siString;
    }

    /**
     * Returns the next byte as 0–255, or -1 on an empty stream, which parse() treats like any
     * unknown tag.
     */
    private static int parseTag(ByteArrayInputStream pduDataStream) {
        int tag = -1;
        if ((pduDataStream != null) && (pduDataStream.available() != 0)) {
            tag = extractByteValue(pduDataStream);
            log("tag = " + tag);
        }
        return tag;
    }

    /**
     * Collects raw bytes up to a zero byte or the end of the stream, with no filtering, unlike
     * getWapString. It decodes them with the charset name stored by parseCharset, so that step
     * must have run first. Returns the byte count, or -1 when nothing was collected or the
     * platform does not support the charset name.
     */
    private int parseDescriptionAndStoreResults(ByteArrayInputStream pduDataStream) {
        if (pduDataStream != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            int temp = pduDataStream.read();
            assert (-1 != temp);

            while (-1 != temp && 0 != temp) {
                out.write(temp);
                temp = pduDataStream.read();
                assert (-1 != temp);
            }

            if (out.size() > 0) {
                byte[] desc = out.toByteArray();
                String strDesc;
                try {
                    strDesc = new String(desc, wapPushPdu.getCharset());
                } catch (UnsupportedEncodingException e) {
                    log("Unsupport " + wapPushPdu.getCharset() + " Charset !");
                    return -1;
                }
                wapPushPdu.setDescription(strDesc);
                return desc.length;
            }
        }
        return -1;
    }

    /**
     * Dispatches attribute bytes until END_OF_SOMETHING or the end of the stream; zero bytes,
     * inline-string markers and unrecognised bytes are skipped one at a time. Returns 1 whenever
     * the stream is non-null, and the helpers' return values are not checked.
     */
    private int parseSiAttributeAndStoreResults(ByteArrayInputStream pduDataStream) {
        if (pduDataStream == null)
            return -1;

        boolean endParsingAttributes = false;
        while (pduDataStream.available() > 0 && endParsingAttributes == false) {
            // The mark lets the href, created and si-id cases reset, so their helper re-reads and
            // checks the start byte itself.
            pduDataStream.mark(1);

            int currentByte = extractByteValue(pduDataStream);
            log("currentByte = " + currentByte + "  in parseSiAttribute");
            switch (currentByte) {
                case WapPushToken.END_OF_STRING:
                    break;
                case WapPushToken.ATTRIBUTE_SI_START_HREF:
                case WapPushToken.ATTRIBUTE_SI_START_HREF_EMPTY:
                case WapPushToken.ATTRIBUTE_SI_START_HREF_WWW:
                case WapPushToken.ATTRIBUTE_SI_START_HREF_S:
                case WapPushToken.ATTRIBUTE_SI_START_HREF_S_WWW:
                    pduDataStream.reset();
                    parseHrefAndStoreResult(pduDataStream);
                    break;
                case WapPushToken.ATTRIBUTE_SI_START_ACTION_SIGNAL_NONE:
                    // The action cases log at debug level directly instead of through the verbose
                    // log() helper.
                    Log.d(LOG_TAG, "signal-none");
                    wapPushPdu.setAction(WapPushPdu.WAP_PUSH_SI_ACTION_SIGNAL_NONE);
                    break;
                case WapPushToken.ATTRIBUTE_SI_START_ACTION_SIGNAL_LOW:
                    Log.d(LOG_TAG, "signal-low");
                    wapPushPdu.setAction(WapPushPdu.WAP_PUSH_SI_ACTION_SIGNAL_LOW);
                    break;
                case WapPushToken.ATTRIBUTE_SI_START_ACTION_SIGNAL_MEDIUM:
                    Log.d(LOG_TAG, "signal-medium");
                    wapPushPdu.setAction(WapPushPdu.WAP_PUSH_SI_ACTION_SIGNAL_MEDIUM);
                    break;
                case WapPushToken.ATTRIBUTE_SI_START_ACTION_SIGNAL_HIGH:
                    Log.d(LOG_TAG, "signal-high");
                    wapPushPdu.setAction(WapPushPdu.WAP_PUSH_SI_ACTION_SIGNAL_HIGH);
                    break;
                case WapPushToken.ATTRIBUTE_SI_START_ACTION_DELETE:
                    Log.d(LOG_TAG, "delete");
                    wapPushPdu.setAction(WapPushPdu.WAP_PUSH_SI_ACTION_DELETE);
                    break;
                case WapPushToken.ATTRIBUTE_SI_CREATED:
                    pduDataStream.reset();
                    parseCreatedAndStoreResult(pduDataStream);
                    Log.d(LOG_TAG, "created");
                    break;
                case WapPushToken.INLINE_STRING_FOLLOWS:
                    break;
                case WapPushToken.ATTRIBUTE_SI_START_SI_ID:
                    pduDataStream.reset();
                    parseSiIdAndStoreResult(pduDataStream);
                    break;
                case WapPushToken.END_OF_SOMETHING:
                    Log.d(LOG_TAG, "end");
                    endParsingAttributes = true;
                    break;
                default:
                    break;
            }
        }
        return 1;
    }

    /**
     * Same scheme as the SI loop, using the SL code set: href starts are re-read by
     * parseSlHrefAndStoreResult, action bytes set the action, END_OF_SOMETHING stops the loop and
     * other bytes are skipped. Returns 1 whenever the stream is non-null.
     */
    private int parseSlAttributesAndStoreResults(ByteArrayInputStream pduDataStream) {
        if (pduDataStream == null)
            return -1;

        boolean endParsingAttributes = false;
        while ((pduDataStream.available() > 0) && (endParsingAttributes == false)) {
            pduDataStream.mark(1);

            int currentByte = extractByteValue(pduDataStream);
            log("currentByte = " + currentByte + "  in parseSlAttribute");
            switch (currentByte) {
                case WapPushToken.ATTRIBUTE_SL_START_HREF_EMPTY:
                case WapPushToken.ATTRIBUTE_SL_START_HREF:
                case WapPushToken.ATTRIBUTE_SL_START_HREF_WWW:
                case WapPushToken.ATTRIBUTE_SL_START_HREF_S:
                case WapPushToken.ATTRIBUTE_SL_START_HREF_S_WWW:
                    pduDataStream.reset();
                    parseSlHrefAndStoreResult(pduDataStream);
                    break;
                case WapPushToken.END_OF_STRING:
                    break;
                case WapPushToken.ATTRIBUTE_SL_START_ACTION_EXECUTE_LOW:
                    wapPushPdu.setAction(WapPushPdu.WAP_PUSH_SL_ACTION_EXECUTE_LOW);
                    break;
                case WapPushToken.ATTRIBUTE_SL_START_ACTION_EXECUTE_HIGH:
                    wapPushPdu.setAction(WapPushPdu.WAP_PUSH_SL_ACTION_EXECUTE_HIGH);
                    break;
                case WapPushToken.ATTRIBUTE_SL_START_ACTION_CACHE:
                    wapPushPdu.setAction(WapPushPdu.WAP_PUSH_SL_ACTION_CACHE);
                    break;
                case WapPushToken.END_OF_SOMETHING:
                    Log.d(LOG_TAG, "end");
                    endParsingAttributes = true;
                    break;
                default:
                    break;
            }
        }
        return 1;
    }

    private int parseHrefAndStoreResult(ByteArrayInputStream pduDataStream) {
        if ((pduDataStream == null) || (pduDataStream.available() == 0)) {
            return -1;
        }
        boolean hrefFound = true;
        StringBuffer hrefString = new StringBuffer();

        int currentByte;

        pduDataStream.mark(1);

        switch (extractByteValue(pduDataStream)) {
            case WapPushToken.ATTRIBUTE_SI_START_HREF_EMPTY:
                break;
            case WapPushToken.ATTRIBUTE_SI_START_HREF:
                hrefString.append(WapPushToken.HREF_STRING);
                break;
            case WapPushToken.ATTRIBUTE_SI_START_HREF_WWW:
                hrefString.append(WapPushToken.HREF_WWW_STRING);
                break;
            case WapPushToken.ATTRIBUTE_SI_START_HREF_S:
                hrefString.append(WapPushToken.HREF_S_STRING);
                break;
            case WapPushToken.ATTRIBUTE_SI_START_HREF_S_WWW:
                hrefString.append(WapPushToken.HREF_S_WWW_STRING);
                break;
            default:
                hrefFound = false;
                break;
        }
        if (hrefFound) {
            while (pduDataStream.available() > 0) {
                // Re-marking on each pass lets the reset below push back only the byte that ended
                // the href, such as END_OF_SOMETHING, which the attribute loop then reads.
                pduDataStream.mark(1);

                currentByte = extractByteValue(pduDataStream);

                if (WapPushToken.INLINE_STRING_FOLLOWS == currentByte) {
                    // parseWapString drops a leading QUOTE byte and reads through the zero
                    // terminator, so the terminator is consumed here as well.
                    byte[] wapString = parseWapString(pduDataStream, TYPE_TEXT_STRING);
                    if (wapString != null) {
                        hrefString.append(new String(wapString));
                    }
                } else if (WapPushToken.ATTRIBUTE_VALUE_DOT_COM == currentByte) {
                    hrefString.append(WapPushToken.DOT_COM_STRING);
                } else if (WapPushToken.ATTRIBUTE_VALUE_DOT_EDU == currentByte) {
                    hrefString.append(WapPushToken.DOT_EDU_STRING);
                } else if (WapPushToken.ATTRIBUTE_VALUE_DOT_NET == currentByte) {
                    hrefString.append(WapPushToken.DOT_NET_STRING);
                } else if (WapPushToken.ATTRIBUTE_VALUE_DOT_ORG == currentByte) {
                    hrefString.append(WapPushToken.DOT_ORG_STRING);
                } else {
                    pduDataStream.reset();
                    break;
                }
            }

            log("href = " + hrefString.toString());

            wapPushPdu.setHref(hrefString.toString());
            return hrefString.length();
        } else {

            if (LOCAL_LOGV)
                log("cannot find href token");
            pduDataStream.reset();
            return -1;
        }

    }

    private int parseSlHrefAndStoreResult(ByteArrayInputStream pduDataStream) {
        if ((pduDataStream == null) || (pduDataStream.available() == 0)) {
            return -1;
        }
        boolean hrefFound = true;
        StringBuffer hrefString = new StringBuffer();

        int currentByte;

        pduDataStream.mark(1);

        switch (extractByteValue(pduDataStream)) {
            case WapPushToken.ATTRIBUTE_SL_START_HREF_EMPTY:
                break;
            case WapPushToken.ATTRIBUTE_SL_START_HREF:
                hrefString.append(WapPushToken.HREF_STRING);
                break;
            case WapPushToken.ATTRIBUTE_SL_START_HREF_WWW:
                hrefString.append(WapPushToken.HREF_WWW_STRING);
                break;
            case WapPushToken.ATTRIBUTE_SL_START_HREF_S:
                hrefString.append(WapPushToken.HREF_S_STRING);
                break;
            case WapPushToken.ATTRIBUTE_SL_START_HREF_S_WWW:
                hrefString.append(WapPushToken.HREF_S_WWW_STRING);
                break;
            default:
                hrefFound = false;
                break;
        }
        if (hrefFound) {
            while (pduDataStream.available() > 0) {
                pduDataStream.mark(1);

                currentByte = extractByteValue(pduDataStream);

                if (WapPushToken.INLINE_STRING_FOLLOWS == currentByte) {
                    byte[] wapString = parseWapString(pduDataStream, TYPE_TEXT_STRING);
                    if (wapString != null) {
                        hrefString.append(new String(wapString));
                    }
                } else if (WapPushToken.ATTRIBUTE_VALUE_DOT_COM == currentByte) {
                    hrefString.append(WapPushToken.DOT_COM_STRING);
                } else if (WapPushToken.ATTRIBUTE_VALUE_DOT_EDU == currentByte) {
                    hrefString.append(WapPushToken.DOT_EDU_STRING);
                } else if (WapPushToken.ATTRIBUTE_VALUE_DOT_NET == currentByte) {
                    hrefString.append(WapPushToken.DOT_NET_STRING);
                } else if (WapPushToken.ATTRIBUTE_VALUE_DOT_ORG == currentByte) {
                    hrefString.append(WapPushToken.DOT_ORG_STRING);
                } else {
                    pduDataStream.reset();
                    break;
                }
            }

            log("href = " + hrefString.toString());

            wapPushPdu.setHref(hrefString.toString());
            return hrefString.length();
        } else {

            if (LOCAL_LOGV)
                log("cannot find href token");
            pduDataStream.reset();
            return -1;
        }

    }

    /**
     * Expects the si-id byte followed directly by the inline-string marker. Stores the string, or
     * "" when it has no text bytes, and returns its length; otherwise returns -1, leaving the
     * bytes already read consumed, since nothing is reset here.
     */
    private int parseSiIdAndStoreResult(ByteArrayInputStream pduDataStream) {
        if ((pduDataStream == null) || (pduDataStream.available() == 0)) {
            return -1;
        }

        int currentByte = extractByteValue(pduDataStream);
        if (WapPushToken.ATTRIBUTE_SI_START_SI_ID == currentByte) {
            currentByte = extractByteValue(pduDataStream);
            if (WapPushToken.INLINE_STRING_FOLLOWS == currentByte) {
                byte[] wapString = parseWapString(pduDataStream, TYPE_TEXT_STRING);
                String siId = (wapString != null) ? new String(wapString) : "";
                log("si-id = " + siId);
                wapPushPdu.setSiId(siId);
                return siId.length();
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Expects the created byte, then the opaque marker, then a length byte and that many bytes.
     * Each byte is appended as two hex digits, e.g. 0x20, 0x05 gives "2005". Returns the length byte.
     */
    private int parseCreatedAndStoreResult(ByteArrayInputStream pduDataStream) {
        if ((pduDataStream == null) || (pduDataStream.available() == 0)) {
            return -1;
        }

        int currentByte;
        StringBuffer datetimeStr = new StringBuffer();

        currentByte = extractByteValue(pduDataStream);
        if (WapPushToken.ATTRIBUTE_SI_CREATED == currentByte) {
            currentByte = extractByteValue(pduDataStream);
            if (WapPushToken.OPAQUE_DATA_FOLLOWS == currentByte) {
                currentByte = extractByteValue(pduDataStream);
                // A length byte of 0 stores an empty date string.
                for (int i = 0; i < currentByte; i++) {
                    int dateByte = extractByteValue(pduDataStream);
                    if (dateByte < 0x10) {
                        datetimeStr.append('0');
                    }
                    datetimeStr.append(Integer.toHexString(dateByte));
                }

                log("datetimeStr = " + datetimeStr.toString());
                wapPushPdu.setCreatedDateStr(datetimeStr.toString());
                return currentByte;
            } else {
                return -1;
            }
        } else {
            return -1;
        }

    }

    private static void log(String text) {
        Log.v(LOG_TAG, text);
    }

    /**
     * Drops one leading marker byte when it matches the requested type (QUOTE for text strings,
     * QUOTED_STRING_FLAG for quoted strings); otherwise it rewinds so the first byte counts as
     * content. The rest is then read by getWapString.
     */
    protected static byte[] parseWapString(ByteArrayInputStream pduDataStream, int stringType) {
        assert (null != pduDataStream);

        pduDataStream.mark(1);
        int temp = pduDataStream.read();
        assert (-1 != temp);

        if ((TYPE_QUOTED_STRING == stringType) && (QUOTED_STRING_FLAG == temp)) {
            pduDataStream.mark(1);
        } else if ((TYPE_TEXT_STRING == stringType) && (QUOTE == temp)) {
            pduDataStream.mark(1);
        } else {
            pduDataStream.reset();
        }

        return getWapString(pduDataStream, stringType);
    }

    /**
     * Accepts printable ASCII from 33 to 126 except the separator characters listed below; space,
     * control bytes and bytes above 126 are rejected.
     */
    protected static boolean isTokenCharacter(int ch) {
        if ((ch < 33) || (ch > 126)) {
            return false;
        }

        switch (ch) {
            case '(':
            case ')':
            case '<':
            case '>':
            case '@':
            case ',':
            case ';':
            case ':':
            case '\\':
            case '"':
            case '/':
            case '[':
            case ']':
            case '?':
            case '=':
            case '{':
            case '}':
                return false;
        }

        return true;
    }

    /**
     * Accepts 32–126, 128–255, CR, LF and tab. Coming through getWapString, 0 never reaches here
     * because reading stops on it, and 127 (QUOTE) is rejected.
     */
    protected static boolean isText(int ch) {
        if (((ch >= 32) && (ch <= 126)) || ((ch >= 128) && (ch <= 255))) {
            return true;
        }

        switch (ch) {
            case '\r':
            case '\n':
            case '\t':
                return true;
        }

        return false;
    }

    /**
     * Reads through a zero byte or to the end of the stream, consuming the terminator, and keeps
     * only the bytes valid for the type, silently dropping the rest: 'a', 0x01, 'b', 0x00 gives
     * "ab". Returns null rather than an empty array when nothing was kept, so every caller checks
     * for null.
     */
    protected static byte[] getWapString(ByteArrayInputStream pduDataStream, int stringType) {
        assert (null != pduDataStream);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int temp = pduDataStream.read();
        assert (-1 != temp);
        while ((-1 != temp) && (0 != temp)) {
            if (TYPE_TOKEN_STRING == stringType) {
                if (isTokenCharacter(temp)) {
                    out.write(temp);
                }
            } else {
                if (isText(temp)) {
                    out.write(temp);
                }
            }

            temp = pduDataStream.read();
            assert (-1 != temp);
        }

        if (out.size() > 0) {
            return out.toByteArray();
        }

        return null;
    }

    /**
     * read() already returns 0–255 or -1, so the mask leaves real bytes unchanged, and with
     * assertions off it turns the end-of-stream -1 into 255. Callers that must detect the end
     * check available() first.
     */
    protected static int extractByteValue(ByteArrayInputStream pduDataStream) {
        assert (null != pduDataStream);
        int temp = pduDataStream.read();
        assert (-1 != temp);
        return temp & 0xFF;
    }
}
