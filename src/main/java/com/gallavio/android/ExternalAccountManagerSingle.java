package com.gallavio.android;

import android.accounts.Account;
import android.content.Context;

import java.util.Vector;

/**
 * The import that goes on from a stored point: the raw contact id the last import reached
 * (Util keeps it as "maxContextId").
 */
public class ExternalAccountManagerSingle extends ExternalAccountManager {

    private static ExternalAccountManagerSingle instance;

    private ExternalAccountManagerSingle(Context context) {
        super(context);
    }

    public static synchronized ExternalAccountManagerSingle getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != appContext) {
            instance = new ExternalAccountManagerSingle(appContext);
        }
        return instance;
    }

    /**
     * Imports the contacts after maxContextId (after Constants.contactId when that is higher
     * and onlyNew is set).
     */
    public void importAccountItems(Vector<Account> accounts, boolean onlyNew, boolean includeLocal,
            ItemsImportListener listener, long maxContextId) {
        long fromId = onlyNew ? Math.max(maxContextId, Constants.contactId) : maxContextId;
        importAccountItems(accounts, includeLocal, listener, fromId);
    }
}
