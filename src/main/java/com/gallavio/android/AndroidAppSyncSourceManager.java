/*
 * Builds the contacts sync source and ties each sync session to the application's shared state in
 * Constants. getInstance keeps one manager per application context, and setupSource wires a
 * ContactSyncSource over a ContactManager, with its server URI from the customization and its
 * display name from the localization. The listener attached there flags the running sync at
 * session start and at session end records the outcome, handles a refused login and closes the
 * sync through Util.
 */
package com.gallavio.android;

import android.content.Context;
import android.util.Log;

import com.gallavio.android.controller.AndroidController;
import com.gallavio.android.source.pim.contact.ContactManager;
import com.gallavio.android.source.pim.contact.ContactSyncSource;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.AppSyncSource;
import com.gallavio.client.source.AppSyncSourceManager;
import com.gallavio.syncml.spds.SourceConfig;
import com.gallavio.syncml.spds.SyncReport;

/**
 * The application's sync sources: the phone's contacts.
 */
public class AndroidAppSyncSourceManager extends AppSyncSourceManager {

    /**
     * The same id is listed by AndroidCustomization.getAvailableSources and mapped to its server
     * URI there.
     */
    public static final int CONTACTS_ID = 1;

    private static final String TAG = "AndroidAppSyncSourceManager";

    private static AndroidAppSyncSourceManager instance;

    private final Context context;
    private final Localization localization;

    private AndroidAppSyncSourceManager(Customization customization, Localization localization,
            Context context) {
        super(customization);
        this.localization = localization;
        this.context = context;
    }

    public static synchronized AndroidAppSyncSourceManager getInstance(Customization customization,
            Localization localization, Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A new manager is made only when the application context differs; otherwise the earlier
        // customization and localization are kept and those passed now are ignored.
        if (instance == null || instance.context != appContext) {
            instance = new AndroidAppSyncSourceManager(customization, localization, appContext);
        }
        return instance;
    }

    /**
     * Makes the source of the given id, ready to be registered.
     */
    public AppSyncSource setupSource(int appSourceId, AndroidConfiguration configuration) {
        // Any other id throws, which AppInitializer catches and logs for that source.
        if (appSourceId != CONTACTS_ID) {
            throw new IllegalArgumentException("unknown source " + appSourceId);
        }
        AppSyncSource appSource = new AppSyncSource(CONTACTS_ID, localization.getLanguage("syncml_contacts"));
        // The source is named "contacts" locally, while its URI on the server comes from the
        // customization, "card" with AndroidCustomization.
        SourceConfig sourceConfig = new SourceConfig("contacts", ContactSyncSource.TYPE,
                customization.getDefaultSourceUri(CONTACTS_ID));
        ContactSyncSource syncSource = new ContactSyncSource(sourceConfig, new ContactManager(context));
        syncSource.setListener(new ContactsSyncListener(context));
        appSource.setSyncSource(syncSource);
        // The configuration's toString shows only the address and username.
        Log.e(TAG, "setupSource " + appSource.getName() + " for " + configuration);
        return appSource;
    }

    /**
     * Marks the sync running while it runs and ends it when the session ends, whatever the
     * outcome: Util.syncmlEnd clears the running state, the notification and the wake lock. A
     * server that refuses the credentials ends the sync login and shows the login screen.
     */
    static class ContactsSyncListener extends UISyncSourceUpdata {

        private final Context context;

        ContactsSyncListener(Context context) {
            this.context = context;
        }

        @Override
        public void startSession() {
            // The superclass handles the session start before the flag is set.
            super.startSession();
            Constants.syncing = true;
        }

        @Override
        public void endSession(SyncReport report) {
            super.endSession(report);
            Constants.syncing = false;
            // A null report matches neither branch, so it records no success and forces no login,
            // but the flag clearing and the ending call below still run.
            if (report != null && report.isSuccess()) {
                Constants.has_sync_one = true;
            } else if (report != null && report.getStatus() == SyncReport.STATUS_UNAUTHORIZED) {
                Util.resetloginStatueEx(context);
                // getInstance may return null when no controller has been made; the login state is
                // reset even then.
                AndroidController controller = AndroidController.getInstance();
                if (controller != null) {
                    controller.showLoginScreen(context);
                }
            }
            // Fills Constants.context before Util.syncmlEnd runs, keeping any context already set.
            if (Constants.context == null) {
                Constants.context = context;
            }
            Util.syncmlEnd();
        }
    }
}
