// Stand-in for the SyncML client library that the contacts sync glue drives (outside code that no
// registry serves): only the members the glue calls, with a plain HTTP exchange against the sync
// server stand-in (stubs/standin/sync/SyncServer).
package com.gallavio.client.source;

import com.gallavio.syncml.spds.SyncSource;

/**
 * A kind of data the application syncs (contacts, ...), with the SyncSource that reads and
 * writes it.
 */
public class AppSyncSource {

    private final int id;
    private final String name;
    private SyncSource syncSource;

    public AppSyncSource(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public SyncSource getSyncSource() {
        return syncSource;
    }

    public void setSyncSource(SyncSource syncSource) {
        this.syncSource = syncSource;
    }

    /** Able to sync. */
    public boolean isWorking() {
        return syncSource != null;
    }
}
