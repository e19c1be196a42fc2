/*
 * Holds the sync account's address, credentials and nonce, and describes this device to the
 * server. load must run before the fields are used: it takes saved values or, before any save, the
 * defaults in Constants, and save writes the same four keys back. getDeviceConfig reports maker,
 * model and version from Build and BuildInfo, with an id from ANDROID_ID or a random one kept in
 * the same preferences.
 */
package com.gallavio.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.syncml.spds.DeviceConfig;

import java.util.UUID;

/**
 * The sync account, kept in the shared preferences "gallavio_config": the server's address and
 * the credentials of the last login (AndroidLoginScreen), and the device as the server sees it.
 */
public class AndroidConfiguration extends Configuration {

    private static final String PREFS = "gallavio_config";
    private static final String KEY_SYNC_URL = "sync_url";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_CLIENT_NONCE = "client_nonce";
    private static final String KEY_DEVICE_ID = "device_id";

    /**
     * One instance, held for the application context given to getInstance.
     */
    private static AndroidConfiguration instance;

    private final Context context;
    private final Customization customization;
    private final AndroidAppSyncSourceManager appSyncSourceManager;

    private AndroidConfiguration(Context context, Customization customization,
            AndroidAppSyncSourceManager appSyncSourceManager) {
        this.context = context;
        this.customization = customization;
        this.appSyncSourceManager = appSyncSourceManager;
    }

    public static synchronized AndroidConfiguration getInstance(Context context,
            Customization customization, AndroidAppSyncSourceManager appSyncSourceManager) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A new instance is made when the context, customization or manager differs from the
        // cached one's, so callers passing other objects get a fresh, unloaded configuration.
        if (instance == null || instance.context != appContext || instance.customization != customization
                || instance.appSyncSourceManager != appSyncSourceManager) {
            instance = new AndroidConfiguration(appContext, customization, appSyncSourceManager);
        }
        return instance;
    }

    /**
     * Reads the saved account; before any login the address and credentials of Constants.
     */
    @Override
    public void load() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Until save has written a key, each getString returns the value in Constants at the time
        // of this call.
        syncUrl = prefs.getString(KEY_SYNC_URL, Constants.serverUrl);
        username = prefs.getString(KEY_USERNAME, Constants.userName);
        password = prefs.getString(KEY_PASSWORD, Constants.userPassword);
        // No nonce is known until one is saved.
        clientNonce = prefs.getString(KEY_CLIENT_NONCE, null);
    }

    @Override
    public void save() {
        // commit writes synchronously; SharedPreferences treats a null string as removing the key,
        // so a null nonce clears it and the next load returns null.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_SYNC_URL, syncUrl)
                .putString(KEY_USERNAME, username)
                .putString(KEY_PASSWORD, password)
                .putString(KEY_CLIENT_NONCE, clientNonce)
                .commit();
    }

    public String getUserAgent() {
        // The version comes from BuildInfo, as in getDeviceConfig.
        return "Gallavio Android Sync Client " + BuildInfo.VERSION;
    }

    public DeviceConfig getDeviceConfig() {
        DeviceConfig deviceConfig = new DeviceConfig();
        // Made on each call; the device id stays the same across calls by the rules in
        // getDeviceId.
        deviceConfig.devID = getDeviceId();
        deviceConfig.man = Build.MANUFACTURER;
        deviceConfig.mod = Build.MODEL;
        deviceConfig.swV = BuildInfo.VERSION;
        return deviceConfig;
    }

    /**
     * The Android id, or an id made once and kept when there is none.
     */
    private String getDeviceId() {
        // ANDROID_ID may be null or empty; only then is the fallback used.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null && androidId.length() > 0) {
            return "gallavio-" + androidId;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_DEVICE_ID, null);
        // The random id is made on first need and saved, so later calls and later runs return it
        // until the preferences are cleared.
        if (id == null) {
            id = "gallavio-" + UUID.randomUUID();
            prefs.edit().putString(KEY_DEVICE_ID, id).commit();
        }
        return id;
    }

    @Override
    public String toString() {
        // Leaves out the password and nonce, so the text can be logged, as setupSource does.
        return "AndroidConfiguration[syncUrl=" + syncUrl + ", username=" + username + "]";
    }
}
