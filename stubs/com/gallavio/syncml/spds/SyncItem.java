// Stand-in for the SyncML client library that the contacts sync glue drives (outside code that no
// registry serves): only the members the glue calls, with a plain HTTP exchange against the sync
// server stand-in (stubs/standin/sync/SyncServer).
package com.gallavio.syncml.spds;

/**
 * One item of a source: its local key (null for an item from the server until it is stored) and
 * its content. The MIME type given is not kept: nothing reads it.
 */
public class SyncItem {

    private String key;
    private final String content;

    public SyncItem(String key, String type, String content) {
        this.key = key;
        this.content = content;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "SyncItem[" + key + "]";
    }
}
