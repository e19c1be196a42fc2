// Stand-in for the SyncML client library that the contacts sync glue drives (outside code that no
// registry serves): only the members the glue calls, with a plain HTTP exchange against the sync
// server stand-in (stubs/standin/sync/SyncServer).
package com.gallavio.syncml.spds;

/**
 * How a sync of one source ended.
 */
public class SyncReport {

    public static final int STATUS_OK = 200;
    public static final int STATUS_UNAUTHORIZED = 401;
    public static final int STATUS_SERVER_ERROR = 500;
    public static final int STATUS_NETWORK_ERROR = 503;
    public static final int STATUS_CANCELLED = 514;

    private final String sourceName;
    private final int syncMode;
    private int status = STATUS_OK;
    private String message;
    private int sentCount;
    private int receivedCount;
    private int addedCount;

    public SyncReport(String sourceName, int syncMode) {
        this.sourceName = sourceName;
        this.syncMode = syncMode;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status, String message) {
        this.status = status;
        this.message = message;
    }

    public boolean isSuccess() {
        return status == STATUS_OK;
    }

    public void setSentCount(int sentCount) {
        this.sentCount = sentCount;
    }

    public void setReceivedCount(int receivedCount) {
        this.receivedCount = receivedCount;
    }

    public void setAddedCount(int addedCount) {
        this.addedCount = addedCount;
    }

    @Override
    public String toString() {
        return "SyncReport[source=" + sourceName + ", mode=" + syncMode + ", status=" + status
                + (message != null ? " (" + message + ")" : "") + ", sent=" + sentCount
                + ", received=" + receivedCount + ", added=" + addedCount + "]";
    }
}
