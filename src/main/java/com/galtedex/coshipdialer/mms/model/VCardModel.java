/*
 * Represents a vCard attachment as a media model of kind "vcard". A Uri whose text contains
 * "contacts" is treated as a shared contact: its type comes from the content resolver and its name
 * from the display-name column, prefixed with the current time. Other Uris go through
 * initModelFromUri, which reads a provider row for content: Uris or uses the file extension for
 * file: Uris. A model built from bytes keeps its given type and name. isVcardType is the test that
 * AnyFileModel uses to leave vCards out of its own type.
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
import com.galtedex.coshipdialer.mms.transaction.ExceedMessageSizeException;
import com.galtedex.coshipdialer.mms.transaction.MmsConfig;
import com.galtedex.coshipdialer.mms.transaction.MmsException;
import com.galtedex.coshipdialer.mms.transaction.SqliteWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class VCardModel extends MediaModel{
    
    public static final String TAG = "Mms/VCardModel";
    
    private static final boolean DEBUG = true; 
    private static final boolean LOCAL_LOGV = true; 
    
    public static final int ATTACHMENT_DEFAULT_DURATION = 1000;
    
    /**
     * Compared without regard to case by isVcardType.
     */
    private static final String CONTENT_TYPE = "text/x-vcard";

    /**
     * A non-null src keeps the given type and name; a null src triggers initModelFromUri, and this
     * constructor never takes the contact-share path.
     */
    public VCardModel(final Context context,  
            final String contentType, final String src, final Uri uri) 
                    throws MmsException {
        super(context, "vcard",  contentType, src, uri);
        
        if (src == null) {
            initModelFromUri(uri);
        }
    }

    /**
     * The "contacts" test is a plain substring match on the whole Uri text, so the word anywhere
     * in the authority or path sends the Uri to initContactShare.
     */
    public VCardModel(final Context context, final Uri uri) 
            throws MmsException {
        super(context, "vcard", null, null, uri);
        if(uri.toString().contains("contacts")){
            initContactShare(context,uri);
        }
        else{
            initModelFromUri(uri);
        }
    }
    
    public VCardModel(final Context context,
           final String contentType, final String src, 
           final byte[] data) {
        super(context, "vcard", contentType, src, data);
    }
    
    /**
     * Reads the display name from the first column of the first row only. A null name throws
     * MmsException, and a null or empty cursor sets no name here. The type is whatever getType
     * returns and is not checked for emptiness. The name gets the current time in milliseconds as
     * a prefix, e.g. time 12345 and "card.vcf" give "12345card.vcf".
     */
    private void initContactShare(Context context, Uri uri)
            throws MmsException {
        ContentResolver cr = context.getContentResolver();
        mContentType = cr.getType(uri);
        Cursor c = cr.query(uri, new String[] { "_display_name",
                "_size" }, null, null, null);
        Long now = System.currentTimeMillis();
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    mSrc = c.getString(0);
                    if(mSrc == null){
                        throw new MmsException();
                    }
                    mSrc = now + mSrc;
                }
            } finally {
                c.close();
            }
        }
    }
    
    /**
     * The name is the whole path and the type comes from the lowercased extension, e.g.
     * "/sdcard/a.VCF" is looked up as "vcf".
     */
    private void initFromFile(Uri uri) {
        mSrc = uri.getPath();
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String extension = MimeTypeMap.getFileExtensionFromUrl(mSrc);
        // When the helper finds no extension, the text after the last dot is used; with no dot,
        // the extension stays as the helper returned it.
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
     * For content: Uris the first row supplies path, type and name; a null cursor, no row, a null
     * non-MMS path or an empty type each throw MmsException. Any other scheme reads no row.
     */
    private void initModelFromUri(Uri uri) throws MmsException {
        ContentResolver cr = mContext.getContentResolver();
        Cursor c = SqliteWrapper.query(mContext, cr, uri, null, null, null, null);
        String scheme = uri.getScheme();
        if (scheme.equalsIgnoreCase(ContentResolver.SCHEME_CONTENT)) {
            if (c == null) {
                throw new MmsException("Bad URI: " + uri);
            }
            try {
                if (c.moveToFirst()) {
                    boolean isMmsUri = isMmsUri(uri);
                    String path;
                    // MMS part rows store the name bytes with their charset in "chset" and the
                    // type in "ct", so the name is decoded through EncodedStringValue first.
                    if (isMmsUri) {
                        path = c.getString(c.getColumnIndexOrThrow("_data"));
                        // The file name could be stored with charset info.
                        EncodedStringValue filename = new EncodedStringValue(
                                c.getInt(c.getColumnIndexOrThrow("chset")),
                                PduPersister.getBytes(path));
                        path = filename.getString();
                        mContentType = c.getString(c.
                                getColumnIndexOrThrow("ct"));
                    } else {
                        path = c.getString(c.getColumnIndexOrThrow("_data"));
                        if (path == null) {
                            throw new MmsException("Bad URI: " + uri);
                        }
                        // Paths under /storage take the type from "mimetype" and all others from
                        // "mime_type"; getColumnIndexOrThrow throws if that column is absent.
                        if (path.startsWith("/storage")) {
                            mContentType = c.getString(c.getColumnIndexOrThrow("mimetype"));
                        } else {
                            mContentType = c.getString(c.getColumnIndexOrThrow("mime_type"));
                        }
                    }

                    // Get the name
                    mSrc = path.substring(path.lastIndexOf('/') + 1);

                    // The name now holds the text after the last slash, e.g.
                    // "/storage/emulated/0/card.vcf" gives "card.vcf"; a row without a type is
                    // refused.
                    if (TextUtils.isEmpty(mContentType)) {
                        throw new MmsException("Type of media is unknown.");
                    }
                } else {
                    throw new MmsException("Nothing found: " + uri);
                }
            } finally {
                // Closes the cursor on every content: path after the null check, including when an
                // exception is thrown above.
                c.close();
            }
        } else if (scheme.equalsIgnoreCase(ContentResolver.SCHEME_FILE)) {
            initFromFile(uri);
        }
    }

    /**
     * Passes this model's type to the shared restriction's check, which throws
     * ContentRestrictionException when the type is refused.
     */
    protected void checkContentRestriction() throws ContentRestrictionException {
        
        ContentRestriction cr = ContentRestrictionFactory.getContentRestriction();
        cr.checkVideoContentType(mContentType);
    }
    
    /**
     * Returns null for a null src or when opening, reading or closing fails. An empty file throws
     * MmsException, a file above MmsConfig.getMaxMessageSize() throws ExceedMessageSizeException,
     * and a file exactly at the limit throws MmsException. With a limit of 1000, sizes 0 and 1000
     * give MmsException, 1001 gives ExceedMessageSizeException, and 999 is read.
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

                byte[] buffer = new byte[fileSize];
                // The buffer is file-sized, so one read usually suffices; looping to end of stream
                // covers reads that return fewer bytes.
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
	    // Reached only after the read loop completed, so the stream holds the whole file.
	    if(null != out) {
	        result = out.toByteArray();
	    }
        }

        return result;
    }

    @Override
    public void handleEvent(Event evt) {
        // Every event is passed on with false as the changed-data flag.
        notifyModelChanged(false);
    }

    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    /**
     * A null type gives false, since equalsIgnoreCase returns false for null, while "Text/X-VCard"
     * gives true.
     */
    public static boolean isVcardType(String contentType) {
        return CONTENT_TYPE.equalsIgnoreCase(contentType);
    }
    
    /**
     * Always 1, the same value as AnyFileModel.SPECIAL_FILE_TYPE_VCARD, whatever the stored
     * content type is.
     */
    @Override
    public int getFileTypeId() {
        return 1;
    }
}
