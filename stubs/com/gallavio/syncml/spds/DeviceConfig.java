// Stand-in for the SyncML client library that the contacts sync glue drives (outside code that no
// registry serves): only the members the glue calls, with a plain HTTP exchange against the sync
// server stand-in (stubs/standin/sync/SyncServer).
package com.gallavio.syncml.spds;

/**
 * The client device as the server sees it.
 */
public class DeviceConfig {

    public String devID;
    public String man;
    public String mod;
    public String swV;
}
