package com.galtedex.coshipdialer.mms.model;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.galtedex.coshipdialer.mms.org.w3c.dom.events.Event;
import com.galtedex.coshipdialer.mms.transaction.ContentRestrictionException;
import com.galtedex.coshipdialer.mms.transaction.ContentType;
import com.galtedex.coshipdialer.mms.transaction.MmsException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * One piece of a message's content: text, picture, sound, video, vCard or another file. The tag
 * names its kind ("text", "img", "audio", "video", "vcard", "notmedia"); the content is held in
 * memory or at a URI.
 */
public class MediaModel extends Model {
    private static final String TAG = "Mms/media";

    public static final String TAG_TEXT = "text";
    public static final String TAG_IMAGE = "img";
    public static final String TAG_AUDIO = "audio";
    public static final String TAG_VIDEO = "video";
    public static final String TAG_VCARD = "vcard";

    protected Context mContext;
    protected String mTag;
    protected String mSrc;
    protected String mContentType;
    protected int mSize;
    private Uri mUri;
    private byte[] mData;

    /**
     * Content at uri; its size is measured from the stream.
     *
     * @throws MmsException when nothing can be read at uri
     */
    public MediaModel(Context context, String tag, String contentType, String src, Uri uri) throws MmsException {
        mContext = context;
        mTag = tag;
        mContentType = contentType;
        mSrc = src;
        mUri = uri;
        initMediaSize();
    }

    public MediaModel(Context context, String tag, String contentType, String src, byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("data may not be null.");
        }
        mContext = context;
        mTag = tag;
        mContentType = contentType;
        mSrc = src;
        mData = data;
        mSize = data.length;
    }

    public String getTag() {
        return mTag;
    }

    public String getSrc() {
        return mSrc;
    }

    public String getContentType() {
        return mContentType;
    }

    public Uri getUri() {
        return mUri;
    }

    /** The content when it is held in memory; null for content at a URI. */
    public byte[] getData() {
        return mData == null ? null : mData.clone();
    }

    public int getMediaSize() {
        return mSize;
    }

    public boolean isText() {
        return TAG_TEXT.equals(mTag);
    }

    public boolean isImage() {
        return TAG_IMAGE.equals(mTag);
    }

    public boolean isAudio() {
        return TAG_AUDIO.equals(mTag);
    }

    public boolean isVideo() {
        return TAG_VIDEO.equals(mTag);
    }

    public boolean isVcard() {
        return TAG_VCARD.equals(mTag);
    }

    /**
     * The kind of special file this is (1 vCard, 2 vCalendar); 0 for the others.
     */
    public int getFileTypeId() {
        return 0;
    }

    /**
     * Throws when the content may not go into a message, by the rules for its kind.
     */
    protected void checkContentRestriction() throws ContentRestrictionException {
        ContentRestriction cr = ContentRestrictionFactory.getContentRestriction();
        if (isImage()) {
            cr.checkImageContentType(mContentType);
        } else if (isAudio()) {
            cr.checkAudioContentType(mContentType);
        } else if (isVideo()) {
            cr.checkVideoContentType(mContentType);
        }
    }

    /**
     * Something happened to the content's presentation; the observers hear of it.
     */
    public void handleEvent(Event evt) {
        notifyModelChanged(false);
    }

    /** True for content kept by the MMS store (authority "mms"). */
    protected boolean isMmsUri(Uri uri) {
        return uri != null && uri.getAuthority() != null && uri.getAuthority().startsWith("mms");
    }

    private void initMediaSize() throws MmsException {
        if (mUri == null) {
            mSize = 0;
            return;
        }
        ContentResolver cr = mContext.getContentResolver();
        InputStream input = null;
        try {
            input = cr.openInputStream(mUri);
            if (input == null) {
                throw new MmsException("No content at " + mUri);
            }
            if (input instanceof FileInputStream) {
                mSize = (int) ((FileInputStream) input).getChannel().size();
            } else {
                byte[] buffer = new byte[4096];
                int n;
                int size = 0;
                while ((n = input.read(buffer)) != -1) {
                    size += n;
                }
                mSize = size;
            }
        } catch (FileNotFoundException e) {
            throw new MmsException(e);
        } catch (IOException e) {
            Log.e(TAG, "IOException caught while opening or reading stream", e);
            throw new MmsException(e);
        } catch (RuntimeException e) {
            throw new MmsException(e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException caught while closing stream", e);
                }
            }
        }
    }

    /** The model tag for content of this MIME type. */
    public static String tagOf(String contentType) {
        if (VCardModel.isVcardType(contentType)) {
            return TAG_VCARD;
        } else if (ContentType.isTextType(contentType)) {
            return TAG_TEXT;
        } else if (ContentType.isImageType(contentType)) {
            return TAG_IMAGE;
        } else if (ContentType.isAudioType(contentType)) {
            return TAG_AUDIO;
        } else if (ContentType.isVideoType(contentType)) {
            return TAG_VIDEO;
        }
        return "notmedia";
    }
}
