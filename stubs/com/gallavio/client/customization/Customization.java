// Stand-in for the SyncML client library that the contacts sync glue drives (outside code that no
// registry serves): only the members the glue calls, with a plain HTTP exchange against the sync
// server stand-in (stubs/standin/sync/SyncServer).
package com.gallavio.client.customization;

import java.util.Enumeration;

/**
 * What a client build offers: its sources and how it authenticates.
 */
public interface Customization {

    /** A SyncConfig.AUTH_TYPE_ value. */
    int getDefaultAuthType();

    /** The ids (Integer) of the sources this client can sync. */
    Enumeration getAvailableSources();

    /** The server's name for the data of a source, e.g. "card". */
    String getDefaultSourceUri(int sourceId);
}
