/*
 * Hands out one shared restriction object, created on the first request. Its checks throw when a
 * message would grow past the size limit, when a picture is too large, or when a media type is not
 * in its lists. Limits are read from MmsConfig on each check rather than stored.
 */
package com.galtedex.coshipdialer.mms.model;

import android.content.ContentResolver;

import com.galtedex.coshipdialer.mms.transaction.ContentRestrictionException;
import com.galtedex.coshipdialer.mms.transaction.ContentType;
import com.galtedex.coshipdialer.mms.transaction.ExceedMessageSizeException;
import com.galtedex.coshipdialer.mms.transaction.MmsConfig;
import com.galtedex.coshipdialer.mms.transaction.UnsupportContentTypeException;

import java.util.Arrays;
import java.util.List;

/**
 * Gives the content restriction in force: the message size and picture resolution limits of
 * MmsConfig, and the picture, sound and video types a message may carry.
 */
public class ContentRestrictionFactory {
    private static ContentRestriction sContentRestriction;

    private ContentRestrictionFactory() {
    }

    /**
     * Synchronized so that concurrent first calls create a single instance; every later call
     * returns that same object.
     */
    public static synchronized ContentRestriction getContentRestriction() {
        if (sContentRestriction == null) {
            sContentRestriction = new CarrierContentRestriction();
        }
        return sContentRestriction;
    }

    private static class CarrierContentRestriction implements ContentRestriction {
        /**
         * Fixed lists that are searched with the lowercased type.
         */
        private static final List<String> SUPPORTED_IMAGE_TYPES = Arrays.asList(ContentType.IMAGE_JPEG,
                ContentType.IMAGE_JPG, ContentType.IMAGE_GIF, ContentType.IMAGE_WBMP, ContentType.IMAGE_PNG,
                ContentType.IMAGE_X_MS_BMP);
        private static final List<String> SUPPORTED_AUDIO_TYPES = Arrays.asList(ContentType.AUDIO_AAC,
                ContentType.AUDIO_AMR, ContentType.AUDIO_MP3, ContentType.AUDIO_MPEG, ContentType.AUDIO_MP4,
                ContentType.AUDIO_OGG, ContentType.AUDIO_WAV);
        private static final List<String> SUPPORTED_VIDEO_TYPES = Arrays.asList(ContentType.VIDEO_3GPP,
                ContentType.VIDEO_3G2, ContentType.VIDEO_H263, ContentType.VIDEO_MP4);

        @Override
        public void checkMessageSize(int currentMessageSize, int increaseSize, ContentResolver cr)
                throws ContentRestrictionException {
            // Negative sizes are rejected before the sum is tested.
            if (currentMessageSize < 0 || increaseSize < 0) {
                throw new ContentRestrictionException("Negative message size.");
            }
            // A size equal to the limit passes: with a limit of 1000, 600 plus 400 is accepted,
            // while 600 plus 401 throws ExceedMessageSizeException.
            if (currentMessageSize + increaseSize > MmsConfig.getMaxMessageSize()) {
                throw new ExceedMessageSizeException("Exceed message size limitation");
            }
        }

        @Override
        public void checkResolution(int width, int height) throws ContentRestrictionException {
            // Each side is compared to its own limit and either one over fails: with limits of 640
            // and 480, 641x100 is rejected and 640x480 is accepted.
            if (width > MmsConfig.getMaxImageWidth() || height > MmsConfig.getMaxImageHeight()) {
                throw new ContentRestrictionException("Resolution " + width + "x" + height + " is too big.");
            }
        }

        @Override
        public void checkImageContentType(String contentType) throws ContentRestrictionException {
            check(contentType, SUPPORTED_IMAGE_TYPES);
        }

        @Override
        public void checkAudioContentType(String contentType) throws ContentRestrictionException {
            check(contentType, SUPPORTED_AUDIO_TYPES);
        }

        @Override
        public void checkVideoContentType(String contentType) throws ContentRestrictionException {
            check(contentType, SUPPORTED_VIDEO_TYPES);
        }

        private static void check(String contentType, List<String> supported) {
            // A null type throws the general restriction exception, while an unknown type throws
            // the more specific UnsupportContentTypeException.
            if (contentType == null) {
                throw new ContentRestrictionException("Null content type to be check");
            }
            // The input is lowercased before the lookup, so it matches only list entries that are
            // written in lowercase.
            if (!supported.contains(contentType.toLowerCase())) {
                throw new UnsupportContentTypeException("Unsupported type: " + contentType);
            }
        }
    }
}
