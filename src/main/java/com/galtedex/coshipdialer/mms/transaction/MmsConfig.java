package com.galtedex.coshipdialer.mms.transaction;

import android.provider.Settings;

import com.galtedex.coshipdialer.settings.SettingsMain;

/**
 * Limits and switches of the messaging code. The user's choices (ringtone, vibration, signature)
 * live in the settings screen's preferences and are read from there on each call.
 */
public class MmsConfig {
	/** Largest message, in bytes, that may be composed or downloaded: 300 KB. */
	private static final int MAX_MESSAGE_SIZE = 300 * 1024;
	private static final int MAX_IMAGE_WIDTH = 640;
	private static final int MAX_IMAGE_HEIGHT = 480;
	private static final int RECIPIENT_LIMIT = 20;
	private static final int SMS_PER_THREAD = 500;
	private static final int MMS_PER_THREAD = 50;
	private static final int HTTP_SOCKET_TIMEOUT = 60 * 1000;
	private static final String USER_AGENT = "Android-Mms/2.0";

	private static final boolean WAP_PUSH_ENABLED = true;
	private static final boolean NOTIFICATION_ENABLED = true;

	private MmsConfig() {
	}

	public static int getMaxMessageSize() {
		return MAX_MESSAGE_SIZE;
	}

	public static int getMaxImageWidth() {
		return MAX_IMAGE_WIDTH;
	}

	public static int getMaxImageHeight() {
		return MAX_IMAGE_HEIGHT;
	}

	/**
	 * Most recipients one message may go to. -1 or Integer.MAX_VALUE would mean no limit.
	 */
	public static int getRecipientLimit() {
		return RECIPIENT_LIMIT;
	}

	/** How many text messages a thread keeps before the oldest are recycled. */
	public static int getDefaultSMSMessagesPerThread() {
		return SMS_PER_THREAD;
	}

	/** How many multimedia messages a thread keeps before the oldest are recycled. */
	public static int getDefaultMMSMessagesPerThread() {
		return MMS_PER_THREAD;
	}

	public static int getHttpSocketTimeout() {
		return HTTP_SOCKET_TIMEOUT;
	}

	public static String getUserAgent() {
		return USER_AGENT;
	}

	public static boolean getWapPushEnable() {
		return WAP_PUSH_ENABLED;
	}

	public static boolean getNotificationEnable() {
		return NOTIFICATION_ENABLED;
	}

	/**
	 * The message ringtone chosen in the settings, as a URI string; the system notification sound
	 * until one is chosen. An empty string means silent.
	 */
	public static String getNotificationRingtone() {
		return SettingsMain.GetSmsRing(Settings.System.DEFAULT_NOTIFICATION_URI.toString());
	}

	public static boolean getVibrate() {
		return SettingsMain.GetSmsVibrate(true);
	}

	/**
	 * The signature appended to texts sent through the SMS center; empty until the user sets one.
	 */
	public static String getSmsSignature() {
		return SettingsMain.GetSmsSignature("");
	}

	public static void setSmsSignature(String signature) {
		SettingsMain.SetSmsSignature(signature);
	}
}
