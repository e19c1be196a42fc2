// Stand-in for the SyncML client library that the contacts sync glue drives (outside code that no
// registry serves): only the members the glue calls, with a plain HTTP exchange against the sync
// server stand-in (stubs/standin/sync/SyncServer).
package com.gallavio.syncml.spds;

import com.gallavio.syncml.protocol.DevInf;

/**
 * Told by SyncManager how a sync goes.
 */
public interface SyncListener {

    void startSession();

    void endSession(SyncReport report);

    void startConnecting();

    /** result is SyncReport.STATUS_OK or the status the connection failed with. */
    void endConnecting(int result);

    /** Called once the server has answered; returning true stops the sync there. */
    boolean startSyncing(int alertCode, DevInf devInf);

    void syncStarted(int alertCode);

    void endSyncing();

    void startReceiving(int numChanges);

    void endReceiving();

    void itemReceived(Object item);

    void dataReceived(String data, int size);

    void startSending(int numNewItems, int numUpdatedItems, int numDeletedItems);

    void itemAddSendingStarted(String itemKey, String parentKey, int itemSize);

    void itemAddSendingEnded(String itemKey, String parentKey, int totalSize);

    void endSending();
}
