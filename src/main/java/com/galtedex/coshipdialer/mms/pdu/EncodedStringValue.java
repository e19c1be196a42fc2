package com.galtedex.coshipdialer.mms.pdu;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * A string of an MMS header with the character set it is encoded in (a MIBenum number, as in
 * WSP). The text is kept as raw bytes and decoded on demand.
 */
public class EncodedStringValue implements Cloneable {
    private static final String TAG = "EncodedStringValue";

    // MIBenum numbers of the character sets met in messages
    public static final int ANY_CHARSET = 0x00;
    public static final int US_ASCII = 0x03;
    public static final int ISO_8859_1 = 0x04;
    public static final int SHIFT_JIS = 0x11;
    public static final int UTF_8 = 0x6A;
    public static final int GBK = 0x71;
    public static final int BIG5 = 0x07EA;
    public static final int GB2312 = 0x07E9;
    public static final int UCS2 = 0x03E8;
    public static final int UTF_16 = 0x03F7;

    /** The character set assumed when a string names none. */
    public static final int DEFAULT_CHARSET = UTF_8;

    private int mCharacterSet;
    private byte[] mData;

    public EncodedStringValue(int charset, byte[] data) {
        if (data == null) {
            throw new NullPointerException("EncodedStringValue: Text-string is null.");
        }
        mCharacterSet = charset;
        mData = data.clone();
    }

    public EncodedStringValue(byte[] data) {
        this(DEFAULT_CHARSET, data);
    }

    public EncodedStringValue(String data) {
        try {
            mData = data.getBytes("utf-8");
            mCharacterSet = UTF_8;
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Default encoding must be supported.", e);
        }
    }

    public int getCharacterSet() {
        return mCharacterSet;
    }

    public void setCharacterSet(int charset) {
        mCharacterSet = charset;
    }

    public byte[] getTextString() {
        return mData.clone();
    }

    public void setTextString(byte[] textString) {
        if (textString == null) {
            throw new NullPointerException("EncodedStringValue: Text-string is null.");
        }
        mData = textString.clone();
    }

    /**
     * The text decoded by its character set; an unknown set falls back to ISO-8859-1.
     */
    public String getString() {
        if (mCharacterSet == ANY_CHARSET) {
            return new String(mData);
        }
        try {
            return new String(mData, getMimeName(mCharacterSet));
        } catch (UnsupportedEncodingException e) {
            try {
                return new String(mData, "iso-8859-1");
            } catch (UnsupportedEncodingException e2) {
                return new String(mData);
            }
        }
    }

    @Override
    public EncodedStringValue clone() {
        return new EncodedStringValue(mCharacterSet, mData);
    }

    /**
     * The Java name of a MIBenum character set.
     *
     * @throws UnsupportedEncodingException for a set this code does not know
     */
    public static String getMimeName(int mibEnumValue) throws UnsupportedEncodingException {
        switch (mibEnumValue) {
        case US_ASCII:
            return "us-ascii";
        case ISO_8859_1:
            return "iso-8859-1";
        case SHIFT_JIS:
            return "shift_JIS";
        case UTF_8:
            return "utf-8";
        case GBK:
            return "gbk";
        case BIG5:
            return "big5";
        case GB2312:
            return "gb2312";
        case UCS2:
            return "iso-10646-ucs-2";
        case UTF_16:
            return "utf-16";
        default:
            throw new UnsupportedEncodingException("charset " + mibEnumValue);
        }
    }

    /** The strings of the values, in order; null for null. */
    public static String[] extract(EncodedStringValue[] values) {
        if (values == null) {
            return null;
        }
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i].getString();
        }
        return result;
    }

    /** One value per non-empty string, in UTF-8; null when none is left. */
    public static EncodedStringValue[] encodeStrings(String[] array) {
        if (array == null) {
            return null;
        }
        ArrayList<EncodedStringValue> list = new ArrayList<EncodedStringValue>(array.length);
        for (String s : array) {
            if (s != null && s.length() > 0) {
                list.add(new EncodedStringValue(s));
            }
        }
        return list.isEmpty() ? null : list.toArray(new EncodedStringValue[list.size()]);
    }
}
