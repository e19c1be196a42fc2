/*
 * Keeps one shared controller holding the application context, the screen factory, the
 * configuration and the other client parts. The getInstance that takes the parts creates the
 * controller once and overwrites every part on each call. The no-argument getInstance only returns
 * what exists, so a caller that runs first gets null. Screens open through the factory, so the
 * factory decides which activity class is started.
 */
package com.gallavio.android.controller;

import android.content.Context;
import android.content.Intent;

import com.gallavio.android.AndroidAppSyncSourceManager;
import com.gallavio.android.AndroidConfiguration;
import com.gallavio.android.activities.AndroidActivitiesFactory;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;

/**
 * Holds the sync client's parts together: its configuration and the screens it opens.
 */
public class AndroidController {

    private static AndroidController instance;

    private Context context;
    private AndroidActivitiesFactory activitiesFactory;
    private AndroidConfiguration configuration;
    private Customization customization;
    private Localization localization;
    private AndroidAppSyncSourceManager appSyncSourceManager;

    private AndroidController() {
    }

    /**
     * The controller, holding the parts given in the last call.
     */
    public static synchronized AndroidController getInstance(Context context,
            AndroidActivitiesFactory activitiesFactory, AndroidConfiguration configuration,
            Customization customization, Localization localization,
            AndroidAppSyncSourceManager appSyncSourceManager) {
        // Created only once; later calls reuse the same object and replace its parts.
        if (instance == null) {
            instance = new AndroidController();
        }
        // Keeping the application context stops the shared object from holding an activity; the
        // given context is the fallback when it has none.
        instance.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Each part is assigned as given, null included, so holders of the instance see the latest
        // call's parts.
        instance.activitiesFactory = activitiesFactory;
        instance.configuration = configuration;
        instance.customization = customization;
        instance.localization = localization;
        instance.appSyncSourceManager = appSyncSourceManager;
        return instance;
    }

    /**
     * The controller made last, or null before any.
     */
    public static synchronized AndroidController getInstance() {
        return instance;
    }

    public Configuration getConfiguration() {
        // Whatever configuration the last full getInstance call passed, null included.
        return configuration;
    }

    /**
     * Opens the sync login screen, which logs in again.
     */
    public void showLoginScreen(Context from) {
        Intent intent = new Intent(from, activitiesFactory.getLoginScreen());
        // NEW_TASK lets the screen start from a context that is not an activity, such as a service
        // or the application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        from.startActivity(intent);
    }
}
