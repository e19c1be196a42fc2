// Stand-in for the linphone media-stream logger, part of the SIP engine (a device-level host
// that can't be had here). Callers pass any number of parts, e.g. Log.d("text") or
// Log.d(TAG, "text", exception); the parts are joined with spaces and written through
// android.util.Log under the tag "Linphone". A Throwable part is passed on as the exception.
package org.linphone.mediastream;

public final class Log {
    private static final String TAG = "Linphone";

    private Log() {
    }

    public static void d(Object... parts) {
        android.util.Log.d(TAG, message(parts), throwable(parts));
    }

    public static void i(Object... parts) {
        android.util.Log.i(TAG, message(parts), throwable(parts));
    }

    public static void w(Object... parts) {
        android.util.Log.w(TAG, message(parts), throwable(parts));
    }

    public static void e(Object... parts) {
        android.util.Log.e(TAG, message(parts), throwable(parts));
    }

    private static String message(Object[] parts) {
        StringBuilder sb = new StringBuilder();
        if (parts != null) {
            for (Object part : parts) {
                if (part instanceof Throwable) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(part);
            }
        }
        return sb.toString();
    }

    private static Throwable throwable(Object[] parts) {
        if (parts != null) {
            for (Object part : parts) {
                if (part instanceof Throwable) {
                    return (Throwable) part;
                }
            }
        }
        return null;
    }
}
