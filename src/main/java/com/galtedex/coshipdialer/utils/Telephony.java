package com.galtedex.coshipdialer.utils;

import android.net.Uri;

/**
 * The platform's SMS/MMS provider uris that the SIM message list reads.
 */
public final class Telephony {
	public static final class Threads {
		/** content://mms-sms/conversations, one row per SIM message thread. */
		public static final Uri CONTENT_URI = android.provider.Telephony.Threads.CONTENT_URI;
	}
}
