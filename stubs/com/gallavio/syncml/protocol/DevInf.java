// Stand-in for the SyncML client library that the contacts sync glue drives (outside code that no
// registry serves): only the members the glue calls, with a plain HTTP exchange against the sync
// server stand-in (stubs/standin/sync/SyncServer).
package com.gallavio.syncml.protocol;

/**
 * The server's device information, from its answer to the first request of a sync.
 */
public class DevInf {

    private final String devID;
    private final String man;

    public DevInf(String devID, String man) {
        this.devID = devID;
        this.man = man;
    }

    @Override
    public String toString() {
        return "DevInf[" + devID + ", " + man + "]";
    }
}
