// Stand-in for the SyncML client library that the contacts sync glue drives (outside code that no
// registry serves): only the members the glue calls, with a plain HTTP exchange against the sync
// server stand-in (stubs/standin/sync/SyncServer).
package com.gallavio.client.configuration;

/**
 * The client's account settings: the sync server's address and the credentials. A platform
 * subclass keeps them (load/save).
 */
public abstract class Configuration {

    protected String syncUrl;
    protected String username;
    protected String password;
    protected String clientNonce;

    public abstract void load();

    public abstract void save();

    public String getSyncUrl() {
        return syncUrl;
    }

    public void setSyncUrl(String syncUrl) {
        this.syncUrl = syncUrl;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getClientNonce() {
        return clientNonce;
    }
}
