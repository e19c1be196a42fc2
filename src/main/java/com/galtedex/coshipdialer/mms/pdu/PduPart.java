package com.galtedex.coshipdialer.mms.pdu;

import android.net.Uri;

/**
 * One part of a multipart MMS body: its content type and naming headers, and its data, held
 * either in memory or at a content URI (content://mms/part/ID once stored).
 */
public class PduPart {
    public static final int DISPOSITION_FROM_DATA = 0x80;
    public static final int DISPOSITION_ATTACHMENT = 0x81;
    public static final int DISPOSITION_INLINE = 0x82;

    private byte[] mContentType;
    private byte[] mName;
    private byte[] mFilename;
    private byte[] mContentLocation;
    private byte[] mContentId;
    private byte[] mContentDisposition;
    private int mCharset;
    private Uri mDataUri;
    private byte[] mData;

    public byte[] getContentType() {
        return mContentType;
    }

    public void setContentType(byte[] contentType) {
        mContentType = contentType;
    }

    public byte[] getName() {
        return mName;
    }

    public void setName(byte[] name) {
        mName = name;
    }

    public byte[] getFilename() {
        return mFilename;
    }

    public void setFilename(byte[] fileName) {
        mFilename = fileName;
    }

    public byte[] getContentLocation() {
        return mContentLocation;
    }

    public void setContentLocation(byte[] contentLocation) {
        mContentLocation = contentLocation;
    }

    public byte[] getContentId() {
        return mContentId;
    }

    /** The id without the angle brackets it may come in. */
    public void setContentId(byte[] contentId) {
        if (contentId != null && contentId.length > 1 && contentId[0] == '<' && contentId[contentId.length - 1] == '>') {
            byte[] bare = new byte[contentId.length - 2];
            System.arraycopy(contentId, 1, bare, 0, bare.length);
            contentId = bare;
        }
        mContentId = contentId;
    }

    public byte[] getContentDisposition() {
        return mContentDisposition;
    }

    public void setContentDisposition(byte[] contentDisposition) {
        mContentDisposition = contentDisposition;
    }

    /** The MIBenum character set of a text part, 0 when not given. */
    public int getCharset() {
        return mCharset;
    }

    public void setCharset(int charset) {
        mCharset = charset;
    }

    public Uri getDataUri() {
        return mDataUri;
    }

    public void setDataUri(Uri uri) {
        mDataUri = uri;
    }

    public byte[] getData() {
        return mData;
    }

    public void setData(byte[] data) {
        mData = data;
    }

    /** A name for the part: its content location, else its name, else its file name. */
    public String generateLocation() {
        byte[] location = mContentLocation != null ? mContentLocation : mName != null ? mName : mFilename;
        if (location == null) {
            return mContentId != null ? "cid:" + new String(mContentId) : null;
        }
        return new String(location);
    }
}
