// Stand-in for the SyncML client library that the contacts sync glue drives (outside code that no
// registry serves): only the members the glue calls, with a plain HTTP exchange against the sync
// server stand-in (stubs/standin/sync/SyncServer).
package com.gallavio.client.source;

import com.gallavio.client.customization.Customization;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The application's registered sources.
 */
public class AppSyncSourceManager {

    protected final Customization customization;
    private final Vector<AppSyncSource> sources = new Vector<AppSyncSource>();

    public AppSyncSourceManager(Customization customization) {
        this.customization = customization;
    }

    /** Registers the source, in place of one registered before with the same id. */
    public synchronized void registerSource(AppSyncSource source) {
        for (int i = 0; i < sources.size(); i++) {
            if (sources.get(i).getId() == source.getId()) {
                sources.set(i, source);
                return;
            }
        }
        sources.add(source);
    }

    /** The registered sources (AppSyncSource) that can sync now. */
    public synchronized Enumeration getWorkingSources() {
        Vector<AppSyncSource> working = new Vector<AppSyncSource>();
        for (AppSyncSource source : sources) {
            if (source.isWorking()) {
                working.add(source);
            }
        }
        return working.elements();
    }
}
