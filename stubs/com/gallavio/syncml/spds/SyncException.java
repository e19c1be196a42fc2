// Stand-in for the SyncML client library that the contacts sync glue drives (outside code that no
// registry serves): only the members the glue calls, with a plain HTTP exchange against the sync
// server stand-in (stubs/standin/sync/SyncServer).
package com.gallavio.syncml.spds;

/**
 * A sync that cannot go on; the code is the status it ends with.
 */
public class SyncException extends Exception {

    private final int code;

    public SyncException(int code, String message) {
        super(message);
        this.code = code;
    }

    public SyncException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
