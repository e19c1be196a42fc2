// Stand-in for the SyncML client library that the contacts sync glue drives (outside code that no
// registry serves): only the members the glue calls, with a plain HTTP exchange against the sync
// server stand-in (stubs/standin/sync/SyncServer).
package com.gallavio.syncml.spds;

/**
 * A source's name, its items' MIME type and the server's name for its data.
 */
public class SourceConfig {

    private final String name;
    private final String type;
    private final String remoteUri;

    public SourceConfig(String name, String type, String remoteUri) {
        this.name = name;
        this.type = type;
        this.remoteUri = remoteUri;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getRemoteUri() {
        return remoteUri;
    }
}
