// Stand-in for the SyncML client library that the contacts sync glue drives (outside code that no
// registry serves): only the members the glue calls, with a plain HTTP exchange against the sync
// server stand-in (stubs/standin/sync/SyncServer).
package com.gallavio.util;

/**
 * The library's log.
 */
public class Log {

    public static void error(String tag, String msg, Throwable t) {
        android.util.Log.e(tag, msg, t);
    }
}
