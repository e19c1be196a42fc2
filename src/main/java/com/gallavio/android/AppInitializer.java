/*
 * Wires the sync client's singletons in the order their getInstance calls depend on: customization
 * and localization first, then the source manager, then the configuration, which is loaded before
 * the controller is made with it. It then registers one AppSyncSource for each id the
 * customization lists. getConfiguration hands the loaded configuration to later callers.
 */
package com.gallavio.android;

import android.content.Context;
import android.util.Log;

import com.gallavio.android.activities.AndroidActivitiesFactory;
import com.gallavio.android.controller.AndroidController;
import com.gallavio.client.source.AppSyncSource;

import java.util.Enumeration;

/**
 * Sets the sync client up: its customization, texts, configuration and controller, and
 * registers every source it offers, so that they can sync.
 */
public class AppInitializer {

    private static final String TAG = "AppInitializer";

    private static AppInitializer instance;

    private final Context context;
    private AndroidConfiguration configuration;

    private AppInitializer(Context context) {
        this.context = context;
    }

    public static synchronized AppInitializer getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Replaced only for a different application context, so init may run again on the same
        // instance.
        if (instance == null || instance.context != appContext) {
            instance = new AppInitializer(appContext);
        }
        return instance;
    }

    public synchronized void init() {
        AndroidCustomization customization = AndroidCustomization.getInstance();
        AndroidLocalization localization = AndroidLocalization.getInstance(context);
        AndroidAppSyncSourceManager appSyncSourceManager =
                AndroidAppSyncSourceManager.getInstance(customization, localization, context);
        configuration = AndroidConfiguration.getInstance(context, customization, appSyncSourceManager);
        // Loaded before the controller is made, so the controller starts with the saved address
        // and credentials, or the Constants defaults.
        configuration.load();
        AndroidController.getInstance(context, new AndroidActivitiesFactory(), configuration,
                customization, localization, appSyncSourceManager);

        Enumeration sources = customization.getAvailableSources();
        while (sources.hasMoreElements()) {
            Integer appSourceId = (Integer) sources.nextElement();
            // Each source is set up in its own try, so one that fails is logged and skipped while
            // the rest are still registered.
            try {
                AppSyncSource appSource = appSyncSourceManager.setupSource(appSourceId, configuration);
                appSyncSourceManager.registerSource(appSource);
            } catch (Exception e) {
                Log.e(TAG, "Cannot setup source: " + appSourceId, e);
            }
        }
    }

    /**
     * The configuration set up by the last init, or null before it.
     */
    public synchronized AndroidConfiguration getConfiguration() {
        return configuration;
    }
}
