package com.gallavio.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The accounts whose contacts the phone holds (Google and the like), and the import of their
 * contacts into the sync: the contacts are counted and taken in order of their raw contact id,
 * the highest id taken going to Constants.contactId, so that a later import (see
 * ExternalAccountManagerSingle) goes on after it. The listener hears the total first and then
 * each contact taken, on the main thread.
 */
public class ExternalAccountManager {

    private static final String TAG = "ExternalAccountManager";

    private static ExternalAccountManager instance;

    protected final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface ItemsImportListener {
        void setTotalItemsCount(int totalItemsCount);

        void updateImportedItemsCount(int importedItemsCount);
    }

    protected ExternalAccountManager(Context context) {
        this.context = context;
    }

    public static synchronized ExternalAccountManager getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != appContext) {
            instance = new ExternalAccountManager(appContext);
        }
        return instance;
    }

    /**
     * The accounts that hold contacts: those of the account manager whose type syncs contacts
     * (fromAccountManager) and those named on the phone's contacts (fromContacts), each once.
     */
    public Vector<Account> listContactAccounts(boolean fromAccountManager, boolean fromContacts) {
        Vector<Account> accounts = new Vector<Account>();
        if (fromAccountManager) {
            List<String> contactTypes = new ArrayList<String>();
            for (SyncAdapterType type : ContentResolver.getSyncAdapterTypes()) {
                if (ContactsContract.AUTHORITY.equals(type.authority)) {
                    contactTypes.add(type.accountType);
                }
            }
            for (Account account : AccountManager.get(context).getAccounts()) {
                if (contactTypes.contains(account.type) && !accounts.contains(account)) {
                    accounts.add(account);
                }
            }
        }
        if (fromContacts) {
            Cursor cursor = context.getContentResolver().query(RawContacts.CONTENT_URI,
                    new String[] { RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE },
                    RawContacts.DELETED + " = 0", null, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        String name = cursor.getString(0);
                        String type = cursor.getString(1);
                        if (name != null && name.length() > 0 && type != null && type.length() > 0) {
                            Account account = new Account(name, type);
                            if (!accounts.contains(account)) {
                                accounts.add(account);
                            }
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return accounts;
    }

    /**
     * Imports the contacts of the accounts (and the phone's own contacts, which have no
     * account, when includeLocal is set); onlyNew takes only those after Constants.contactId.
     */
    public void importAccountItems(Vector<Account> accounts, boolean onlyNew, boolean includeLocal,
            ItemsImportListener listener) {
        importAccountItems(accounts, includeLocal, listener, onlyNew ? Constants.contactId : 0);
    }

    /**
     * Imports, off the calling thread, the contacts whose raw contact id is above fromId.
     */
    protected void importAccountItems(final Vector<Account> accounts, final boolean includeLocal,
            final ItemsImportListener listener, final long fromId) {
        new Thread() {
            @Override
            public void run() {
                List<Long> ids = listRawContacts(accounts, includeLocal, fromId);
                final int total = ids.size();
                post(new Runnable() {
                    public void run() {
                        listener.setTotalItemsCount(total);
                    }
                });
                for (int i = 0; i < total; i++) {
                    Constants.contactId = Math.max(Constants.contactId, ids.get(i));
                    final int imported = i + 1;
                    post(new Runnable() {
                        public void run() {
                            listener.updateImportedItemsCount(imported);
                        }
                    });
                }
                Log.e(TAG, "imported " + total + " contacts, last id " + Constants.contactId);
            }
        }.start();
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    private List<Long> listRawContacts(Vector<Account> accounts, boolean includeLocal, long fromId) {
        List<Long> ids = new ArrayList<Long>();
        Cursor cursor = context.getContentResolver().query(RawContacts.CONTENT_URI,
                new String[] { RawContacts._ID, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE },
                RawContacts.DELETED + " = 0 AND " + RawContacts._ID + " > ?",
                new String[] { String.valueOf(fromId) }, RawContacts._ID);
        if (cursor == null) {
            return ids;
        }
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(1);
                String type = cursor.getString(2);
                boolean local = name == null || name.length() == 0 || type == null || type.length() == 0;
                if (local ? includeLocal : (accounts != null && accounts.contains(new Account(name, type)))) {
                    ids.add(cursor.getLong(0));
                }
            }
        } finally {
            cursor.close();
        }
        return ids;
    }
}
