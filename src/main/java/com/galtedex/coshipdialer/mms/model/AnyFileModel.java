/*
 * Wraps an attachment that is not image, audio, video or vCard as a media model of kind
 * "notmedia". A model built from a Uri without a source name gets its name and MIME type from
 * initModelFromUri. That method reads a provider row for content: Uris and uses the file extension
 * for file: Uris. A model built from bytes keeps the type and name it is given. getBytesFromFile
 * loads a file within the message size limit, and getFileTypeId maps the stored type to a small
 * id.
 */
package com.galtedex.coshipdialer.mms.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.galtedex.coshipdialer.mms.org.w3c.dom.events.Event;
import com.galtedex.coshipdialer.mms.pdu.EncodedStringValue;
import com.galtedex.coshipdialer.mms.pdu.PduPersister;
import com.galtedex.coshipdialer.mms.transaction.ContentRestrictionException;
import com.galtedex.coshipdialer.mms.transaction.ContentType;
import com.galtedex.coshipdialer.mms.transaction.ExceedMessageSizeException;
import com.galtedex.coshipdialer.mms.transaction.MmsConfig;
import com.galtedex.coshipdialer.mms.transaction.MmsException;
import com.galtedex.coshipdialer.mms.transaction.SqliteWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AnyFileModel extends MediaModel{
    
    public static final String TAG = "Mms/AnyFileModel";
    
    private static final boolean DEBUG = true;
    
    public static final int NO_SHOWING_DURATION = 0;
    
    // file type id
    public final static int SPECIAL_FILE_TYPE_VCARD=  1;
    /**
     * Ids returned by getFileTypeId; every other content type gives 0, and the vCard id 1 matches
     * what VCardModel returns.
     */
    public final static int SPECIAL_FILE_TYPE_VCALENDAR=  2;

    /**
     * A non-null src keeps the caller's type and name and the Uri is not read; only a null src
     * triggers the lookup.
     */
    public AnyFileModel(final Context context,
            final String contentType, final String src, final Uri uri) 
                    throws MmsException {
        super(context, "notmedia",  contentType, src, uri);
        
        if (src == null) {
            initModelFromUri(uri);
        }
    }

    /**
     * Always resolves name and type from the Uri, so the Uri must carry a scheme for
     * initModelFromUri to compare.
     */
    public AnyFileModel(final Context context, final Uri uri) 
            throws MmsException {
        super(context, "notmedia", null, null, uri);
        initModelFromUri(uri);
    }
    public AnyFileModel(final Context context,
            final String contentType, final String src, 
            final byte[] data) {
        super(context, "notmedia", contentType, src, data);
    }
    
    /**
     * For file: Uris the name is the whole path and the type comes from the lowercased extension,
     * e.g. "/sdcard/notes.PDF" is looked up as "pdf".
     */
    private void initFromFile(Uri uri) {
        mSrc = uri.getPath();
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String extension = MimeTypeMap.getFileExtensionFromUrl(mSrc);
        // When the helper gives no extension, the last dot is searched by hand; with no dot at
        // all, the extension stays as the helper returned it.
        if (TextUtils.isEmpty(extension)) {
            // Let's try one last time at finding the extension.
            int dotPos = mSrc.lastIndexOf('.');
            if (0 <= dotPos) {
                extension = mSrc.substring(dotPos + 1);
            }
        }

        mContentType = mimeTypeMap.getMimeTypeFromExtension(extension.toLowerCase());
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "New Attachment initFromFile created: mSrc=" + mSrc + " mContentType=" +
                    mContentType + " mUri=" + uri);
        }
    }
    /**
     * Only content: Uris use the queried row, taking path, MIME type and name from its first row;
     * a null cursor, no row, a null non-MMS path or an empty type each end in MmsException.
     */
    private void initModelFromUri(Uri uri) throws MmsException {
        ContentResolver cr = mContext.getContentResolver();
        Cursor c = SqliteWrapper.query(mContext, cr, uri, null, null, null, null);
        String scheme = uri.getScheme();
        if(scheme.equalsIgnoreCase(ContentResolver.SCHEME_CONTENT)){
            if (c == null) {
                throw new MmsException("Bad URI: " + uri);
            }
            try {
                if (c.moveToFirst()) {
                    // MMS part rows keep the name bytes in "_data" with their charset in "chset"
                    // and the type in "ct", so the name is decoded through EncodedStringValue.
                    boolean isMmsUri = isMmsUri(uri);
                    String path;
                    if (isMmsUri) {
                        path = c.getString(c.getColumnIndexOrThrow("_data"));
                        // The file name could be stored with charset info.
                        EncodedStringValue filename = new EncodedStringValue(
                                c.getInt(c.getColumnIndexOrThrow("chset")),
                                PduPersister.getBytes(path));
                        path = filename.getString();
                        mContentType = c.
                                getString(c.getColumnIndexOrThrow("ct"));
                    } else {
                        path = c.getString(c.getColumnIndexOrThrow("_data"));
                        if (path == null) {
                            throw new MmsException("Bad URI: " + uri);
                        }
                        // Paths under /storage read the type from a "mimetype" column and all
                        // others from "mime_type"; a missing column makes getColumnIndexOrThrow
                        // throw.
                        if (path.startsWith("/storage")) {
                            mContentType = c.getString(c.getColumnIndexOrThrow("mimetype"));
                        } else {
                            mContentType = c.getString(c.getColumnIndexOrThrow("mime_type"));
                        }
                    }

                    // Get the name
                    mSrc = path.substring(path.lastIndexOf('/') + 1);

                    // The name is now the text after the last slash, e.g. "/data/parts/doc.pdf"
                    // gives "doc.pdf", and a path with no slash is kept whole.
                    if (TextUtils.isEmpty(mContentType)) {
                        throw new MmsException("Type of media is unknown.");
                    }
                } else {
                    throw new MmsException("Nothing found: " + uri);
                }
            } finally {
                // Runs on every content: path once the cursor is known to be non-null, including
                // when one of the exceptions above is thrown.
                c.close();
            }
        } else if(scheme.equalsIgnoreCase(ContentResolver.SCHEME_FILE)) {
            initFromFile(uri);
        }
    }

    /**
     * Passes this model's type to the shared restriction, which throws ContentRestrictionException
     * when it refuses the type.
     */
    protected void checkContentRestriction() throws ContentRestrictionException {
        ContentRestriction cr = ContentRestrictionFactory.getContentRestriction();
        cr.checkVideoContentType(mContentType);
    }
    

    /**
     * Returns null for a null src or on any IO error while opening, reading or closing. A size of
     * 0 throws MmsException, a size above MmsConfig.getMaxMessageSize() throws
     * ExceedMessageSizeException, and a size equal to the limit also throws MmsException. With a
     * limit of 1000, a 999-byte file is read and a 1000-byte file is refused.
     */
    public static byte[] getBytesFromFile(final String src) throws MmsException {
        byte[] result = null;

        if (src != null) {
            final File file = new File(src);
            FileInputStream in = null;
            ByteArrayOutputStream out = null;
            try {
                in = new FileInputStream(file);

                int writeLen = 0;
                int maxCount = MmsConfig.getMaxMessageSize();
                int fileSize = (int) file.length();
                if (fileSize == 0 || fileSize >= maxCount) {
                    if (fileSize > maxCount) {
                        throw new ExceedMessageSizeException("No room for pictures");
                    } else {
                        throw new MmsException();
                    }
                }
                out = new ByteArrayOutputStream(fileSize);

                // The buffer matches the file size, so one read usually fills it; the loop still
                // copies until end of stream in case a read returns fewer bytes.
                byte[] buffer = new byte[fileSize];
                while ((writeLen = in.read(buffer)) != -1) {
                    out.write(buffer, 0, writeLen);

                }
            } catch (IOException e) {
                Log.e(TAG, "IOException caught while opening or reading stream", e);
                return result;
	    } finally {
	        // A failed close gives up and returns no data
	        if (null != in) {
                    try {
                        in.close();
                    } catch (final IOException e) {
                        Log.e(TAG, "IOException caught while closing stream", e);
                        return result;
                    }
                }
	        if (null != out) {
                    try {
                        out.close();
                    } catch (final IOException e) {
                        Log.e(TAG, "IOException caught while closing stream", e);
                        return result;
                    }
                }
            }
	    // This point is reached only after the read loop ended without error, so the buffered
	    // bytes are the whole file.
	    if(null != out) {
	        result = out.toByteArray();
	    }
        }

        return result;
    }

    @Override
    public void handleEvent(Event evt) {
        // Any event is passed on with false as the changed-data flag.
        notifyModelChanged(false);
    }

    public void setContentType(String contentType) {
        mContentType = contentType;
    }
    
    /**
     * True only when the type is none of image, audio, video or vCard; "TEXT/X-VCARD" counts as a
     * vCard, since that test ignores case, and gives false.
     */
    public static boolean isAnyFileType(String contentType) {
        return !ContentType.isImageType(contentType)
                && !ContentType.isAudioType(contentType)
                && !ContentType.isVideoType(contentType) 
                && !VCardModel.isVcardType(contentType);
    }
  
    @Override
    public int getFileTypeId() {
        int fileType;
        // A null type becomes empty and the rest is lowercased, so "TEXT/X-VCALENDAR" gives 2 and
        // a null type gives 0.
        String contentType2 = mContentType == null ? "" : mContentType.toLowerCase();
        if (contentType2.equals("text/x-vcard")) {
            fileType = SPECIAL_FILE_TYPE_VCARD;
        } else if (contentType2.equals("text/x-vcalendar")) {
            fileType = SPECIAL_FILE_TYPE_VCALENDAR;     
        } else {
            fileType = 0;
        }
        
        return fileType;
    }
}
