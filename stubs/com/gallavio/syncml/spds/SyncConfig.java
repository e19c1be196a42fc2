// Stand-in for the SyncML client library that the contacts sync glue drives (outside code that no
// registry serves): only the members the glue calls, with a plain HTTP exchange against the sync
// server stand-in (stubs/standin/sync/SyncServer).
package com.gallavio.syncml.spds;

/**
 * How SyncManager reaches the server.
 */
public class SyncConfig {

    public static final int AUTH_TYPE_BASIC = 1;

    public String lastServerUrl;
    public String syncUrl;
    public String userName;
    public String password;
    /** Kept for digest authentication, which the stand-in does not offer. */
    public String clientNonce;
    /** An AUTH_TYPE_ value; the stand-in authenticates with AUTH_TYPE_BASIC. */
    public int preferredAuthType = AUTH_TYPE_BASIC;
    public String userAgent;
    public DeviceConfig deviceConfig;
    public boolean forceCookies;
}
