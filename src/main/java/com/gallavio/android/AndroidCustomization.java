/*
 * Answers the sync client's questions about what it syncs: AppInitializer walks
 * getAvailableSources to register each source, and AndroidAppSyncSourceManager asks
 * getDefaultSourceUri for the contacts source's server URI.
 */
package com.gallavio.android;

import com.gallavio.client.customization.Customization;
import com.gallavio.syncml.spds.SyncConfig;

import java.util.Enumeration;
import java.util.Vector;

/**
 * What this client syncs: the phone's contacts, as vCards, authenticated with Basic
 * authentication.
 */
public class AndroidCustomization implements Customization {

    /** The server's name for the contacts data. */
    public static final String CONTACTS_SOURCE_URI = "card";

    /**
     * Made lazily on first getInstance and then shared.
     */
    private static AndroidCustomization instance;

    private AndroidCustomization() {
    }

    public static synchronized AndroidCustomization getInstance() {
        if (instance == null) {
            instance = new AndroidCustomization();
        }
        return instance;
    }

    @Override
    public int getDefaultAuthType() {
        return SyncConfig.AUTH_TYPE_BASIC;
    }

    @Override
    public Enumeration getAvailableSources() {
        // A fresh Vector on each call, so each enumeration yields the contacts id exactly once.
        Vector<Integer> sources = new Vector<Integer>();
        sources.add(AndroidAppSyncSourceManager.CONTACTS_ID);
        return sources.elements();
    }

    @Override
    public String getDefaultSourceUri(int sourceId) {
        if (sourceId == AndroidAppSyncSourceManager.CONTACTS_ID) {
            return CONTACTS_SOURCE_URI;
        }
        // There is no URI for any id other than the contacts source.
        return null;
    }
}
