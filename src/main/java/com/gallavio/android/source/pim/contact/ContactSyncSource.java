/*
 * Exposes the contacts held by a ContactManager to a SyncML sync as items of vCard text. beginSync
 * takes a snapshot of every contact key, getNextItem walks that snapshot with an index and reads
 * each vCard in turn, and endSync drops the snapshot, so calls must come in that order. Items
 * arriving from the server go through addItem, which stores the new contact's key back on the
 * item. Read failures surface as SyncException with a server-error status, while add failures are
 * logged and returned as a status code.
 */
package com.gallavio.android.source.pim.contact;

import android.util.Log;

import com.gallavio.syncml.spds.SourceConfig;
import com.gallavio.syncml.spds.SyncException;
import com.gallavio.syncml.spds.SyncItem;
import com.gallavio.syncml.spds.SyncListener;
import com.gallavio.syncml.spds.SyncManager;
import com.gallavio.syncml.spds.SyncReport;
import com.gallavio.syncml.spds.SyncSource;

import java.io.IOException;
import java.util.Vector;

/**
 * The phone's contacts as a sync source: every contact is an item (its vCard), and items from
 * the server become new contacts.
 */
public class ContactSyncSource implements SyncSource {

    public static final String TYPE = "text/x-vcard";

    private static final String TAG = "ContactSyncSource";

    private final SourceConfig config;
    private final ContactManager contactManager;
    private SyncListener listener;
    /**
     * Snapshot of contact keys taken by beginSync; next indexes the key that getNextItem reads
     * next.
     */
    private Vector<String> keys = new Vector<String>();
    private int next;
    private int clientAddNumber;

    public ContactSyncSource(SourceConfig config, ContactManager contactManager) {
        this.config = config;
        this.contactManager = contactManager;
    }

    @Override
    public String getName() {
        return config.getName();
    }

    @Override
    public SourceConfig getConfig() {
        return config;
    }

    @Override
    public SyncListener getListener() {
        return listener;
    }

    @Override
    public void setListener(SyncListener listener) {
        this.listener = listener;
    }

    @Override
    public int getClientAddNumber() {
        return clientAddNumber;
    }

    @Override
    public void beginSync(int syncMode) throws SyncException {
        try {
            keys = contactManager.getAllKeys();
        } catch (IOException e) {
            throw new SyncException(SyncReport.STATUS_SERVER_ERROR, e.getMessage(), e);
        }
        next = 0;
        // In refresh-from-server and one-way-from-server modes the client sends nothing, so it
        // announces zero adds. In other modes every key counts: 40 keys announce 40, even if some
        // later yield no vCard.
        boolean sends = syncMode != SyncManager.REFRESH_FROM_SERVER && syncMode != SyncManager.ONE_WAY_FROM_SERVER;
        clientAddNumber = sends ? keys.size() : 0;
    }

    @Override
    public SyncItem getNextItem() throws SyncException {
        while (next < keys.size()) {
            // The index advances before the read, so a key whose read throws is not tried again on
            // the next call, and keys whose vCard comes back null are skipped.
            String key = keys.get(next++);
            try {
                String vcard = contactManager.getVCard(key);
                if (vcard != null) {
                    return new SyncItem(key, TYPE, vcard);
                }
            } catch (IOException e) {
                throw new SyncException(SyncReport.STATUS_SERVER_ERROR, e.getMessage(), e);
            }
        }
        return null;
    }

    @Override
    public int addItem(SyncItem item) {
        try {
            item.setKey(contactManager.add(item.getContent()));
            return SyncReport.STATUS_OK;
        } catch (IOException e) {
            Log.e(TAG, "addItem failed", e);
            return SyncReport.STATUS_SERVER_ERROR;
        }
    }

    @Override
    public void endSync() {
        keys = new Vector<String>();
        next = 0;
    }
}
