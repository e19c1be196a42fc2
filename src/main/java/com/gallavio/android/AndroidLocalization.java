/*
 * Looks up each key given by the sync client as a string resource of the application's package,
 * through the application context that getInstance keeps.
 */
package com.gallavio.android;

import android.content.Context;

import com.gallavio.client.localization.Localization;

/**
 * The sync client's texts: the application's string resources, named by key.
 */
public class AndroidLocalization implements Localization {

    private static AndroidLocalization instance;

    private final Context context;

    private AndroidLocalization(Context context) {
        this.context = context;
    }

    public static synchronized AndroidLocalization getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != appContext) {
            instance = new AndroidLocalization(appContext);
        }
        return instance;
    }

    @Override
    public String getLanguage(String key) {
        // getIdentifier returns 0 when no string resource has that name; the key itself is then
        // returned, e.g. "syncml_contacts" when that resource is missing.
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : key;
    }
}
