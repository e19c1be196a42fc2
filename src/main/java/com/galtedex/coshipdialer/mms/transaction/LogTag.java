/*
 * Formats log text and writes it under the shared "Mms" tag at debug, warn or error level. Each
 * public writer passes its text and arguments through logFormat, which turns string arrays into
 * bracketed lists, tries printf formatting, and prefixes the calling thread's id.
 */
package com.galtedex.coshipdialer.mms.transaction;

import android.util.Log;

/**
 * Shared log tag of the messaging code. A message with '%' is a printf format; otherwise, or when
 * formatting fails, the arguments are appended to it.
 */
public class LogTag {
	public static final String TAG = "Mms";
	public static final String TRANSACTION = "Mms:transaction";
	public static final String APP = "Mms:app";
	public static final String THREAD_CACHE = "Mms:threadcache";

	private static String prettyArray(String[] array) {
		// An empty array gives "[]". Otherwise every element but the last is followed by ", ", so
		// {"a","b"} becomes "[a, b]".
		if (array.length == 0) {
			return "[]";
		}
		StringBuilder sb = new StringBuilder("[");
		int len = array.length - 1;
		for (int i = 0; i < len; i++) {
			sb.append(array[i]);
			sb.append(", ");
		}
		sb.append(array[len]);
		sb.append("]");
		return sb.toString();
	}

	private static String logFormat(String format, Object... args) {
		// With no arguments the text comes back as it is, without the thread id prefix.
		if (args == null || args.length == 0) {
			return format;
		}
		for (int i = 0; i < args.length; i++) {
			if (args[i] instanceof String[]) {
				// The array is replaced in the caller's own argument array.
				args[i] = prettyArray((String[]) args[i]);
			}
		}
		String s = null;
		if (format != null && format.indexOf('%') >= 0) {
			try {
				s = String.format(format, args);
			} catch (RuntimeException e) {
				s = null;
			}
		}
		if (s == null) {
			// not a format: the arguments follow the text
			StringBuilder sb = new StringBuilder(String.valueOf(format));
			for (Object arg : args) {
				sb.append(' ').append(arg);
			}
			s = sb.toString();
		}
		// For example, thread 12 logging "sent" gives "[12] sent".
		return "[" + Thread.currentThread().getId() + "] " + s;
	}

	public static void debug(String format, Object... args) {
		Log.d(TAG, logFormat(format, args));
	}

	public static void warn(String format, Object... args) {
		Log.w(TAG, logFormat(format, args));
	}

	public static void error(String format, Object... args) {
		Log.e(TAG, logFormat(format, args));
	}
}
