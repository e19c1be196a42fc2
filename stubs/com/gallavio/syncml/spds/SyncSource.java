// Stand-in for the SyncML client library that the contacts sync glue drives (outside code that no
// registry serves): only the members the glue calls, with a plain HTTP exchange against the sync
// server stand-in (stubs/standin/sync/SyncServer).
package com.gallavio.syncml.spds;

/**
 * The local side of one kind of data. SyncManager calls beginSync, reads every item with
 * getNextItem (null at the end), stores the server's new items with addItem and ends with
 * endSync, telling getListener() as it goes.
 */
public interface SyncSource {

    String getName();

    SourceConfig getConfig();

    SyncListener getListener();

    void setListener(SyncListener listener);

    /** The number of items sent to the server as new in the current or last sync. */
    int getClientAddNumber();

    void beginSync(int syncMode) throws SyncException;

    SyncItem getNextItem() throws SyncException;

    /** Stores an item from the server and sets its key; returns SyncReport.STATUS_OK or an error status. */
    int addItem(SyncItem item);

    void endSync();
}
