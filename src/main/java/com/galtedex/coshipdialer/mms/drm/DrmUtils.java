package com.galtedex.coshipdialer.mms.drm;

import com.galtedex.coshipdialer.mms.transaction.ContentType;

/**
 * Tells DRM-protected message parts (OMA DRM 1 message or content) from plain ones.
 */
public class DrmUtils {
    /** The extension a protected part keeps after its own when saved: its DRM container. */
    private static final String EXTENSION_DRM_CONTENT = ".dcf";

    private DrmUtils() {
    }

    public static boolean isDrmType(String mimeType) {
        return ContentType.isDrmType(mimeType);
    }

    /**
     * The extension to add to a saved part of this type: ".dcf" for DRM types, else "".
     */
    public static String getConvertExtension(String mimeType) {
        return isDrmType(mimeType) ? EXTENSION_DRM_CONTENT : "";
    }
}
