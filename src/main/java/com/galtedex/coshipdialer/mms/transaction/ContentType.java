/*
 * Holds MIME type strings as constants, plus static predicates that sort a content-type string
 * into a family. Every predicate returns false for null and ignores case.
 */
package com.galtedex.coshipdialer.mms.transaction;

/**
 * MIME types met in multimedia messages, and tests for their families.
 */
public class ContentType {
	/**
	 * Types of the message envelope and of multipart bodies.
	 */
	public static final String MMS_MESSAGE = "application/vnd.wap.mms-message";
	public static final String MMS_GENERIC = "application/vnd.wap.mms-generic";
	public static final String MULTIPART_MIXED = "application/vnd.wap.multipart.mixed";
	public static final String MULTIPART_RELATED = "application/vnd.wap.multipart.related";
	public static final String MULTIPART_ALTERNATIVE = "application/vnd.wap.multipart.alternative";

	public static final String TEXT_PLAIN = "text/plain";
	public static final String TEXT_HTML = "text/html";
	public static final String TEXT_VCALENDAR = "text/x-vCalendar";
	public static final String TEXT_VCARD = "text/x-vCard";

	/**
	 * The wildcard also satisfies isImageType, since it begins with "image/".
	 */
	public static final String IMAGE_UNSPECIFIED = "image/*";
	public static final String IMAGE_JPEG = "image/jpeg";
	public static final String IMAGE_JPG = "image/jpg";
	public static final String IMAGE_GIF = "image/gif";
	public static final String IMAGE_WBMP = "image/vnd.wap.wbmp";
	public static final String IMAGE_PNG = "image/png";
	public static final String IMAGE_X_MS_BMP = "image/x-ms-bmp";

	public static final String AUDIO_UNSPECIFIED = "audio/*";
	public static final String AUDIO_AAC = "audio/aac";
	public static final String AUDIO_AMR = "audio/amr";
	public static final String AUDIO_MP3 = "audio/mp3";
	public static final String AUDIO_MPEG = "audio/mpeg";
	public static final String AUDIO_MP4 = "audio/mp4";
	public static final String AUDIO_OGG = "application/ogg";
	public static final String AUDIO_WAV = "audio/x-wav";

	public static final String VIDEO_UNSPECIFIED = "video/*";
	public static final String VIDEO_3GPP = "video/3gpp";
	public static final String VIDEO_3G2 = "video/3gpp2";
	public static final String VIDEO_H263 = "video/h263";
	public static final String VIDEO_MP4 = "video/mp4";

	public static final String APP_SMIL = "application/smil";
	public static final String APP_WAP_XHTML = "application/vnd.wap.xhtml+xml";
	public static final String APP_XHTML = "application/xhtml+xml";

	public static final String APP_DRM_CONTENT = "application/vnd.oma.drm.content";
	public static final String APP_DRM_MESSAGE = "application/vnd.oma.drm.message";

	/**
	 * Only static members, so no instances.
	 */
	private ContentType() {
	}

	private static boolean startsWith(String contentType, String prefix) {
		// Lowering the input lets lowercase prefixes match "IMAGE/JPEG"; null gives false instead
		// of throwing.
		return contentType != null && contentType.toLowerCase().startsWith(prefix);
	}

	public static boolean isTextType(String contentType) {
		// For example "text/x-vCard" and "application/xhtml+xml" both count as text.
		return startsWith(contentType, "text/") || APP_WAP_XHTML.equalsIgnoreCase(contentType)
				|| APP_XHTML.equalsIgnoreCase(contentType);
	}

	public static boolean isImageType(String contentType) {
		// "image/vnd.wap.wbmp" passes; "application/vnd.oma.drm.content" does not.
		return startsWith(contentType, "image/");
	}

	/**
	 * Ogg is packed as an application type but holds sound.
	 */
	public static boolean isAudioType(String contentType) {
		return startsWith(contentType, "audio/") || AUDIO_OGG.equalsIgnoreCase(contentType);
	}

	public static boolean isVideoType(String contentType) {
		return startsWith(contentType, "video/");
	}

	public static boolean isDrmType(String contentType) {
		// Exact matches on the two DRM types only, not a prefix.
		return APP_DRM_CONTENT.equalsIgnoreCase(contentType) || APP_DRM_MESSAGE.equalsIgnoreCase(contentType);
	}

	public static boolean isSmilType(String contentType) {
		return APP_SMIL.equalsIgnoreCase(contentType);
	}

	public static boolean isMultipartType(String contentType) {
		// Matches the three multipart constants above, but not a plain "multipart/mixed".
		return startsWith(contentType, "application/vnd.wap.multipart.");
	}
}
