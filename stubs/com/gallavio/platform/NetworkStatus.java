// Stand-in for the SyncML client library that the contacts sync glue drives (outside code that no
// registry serves): only the members the glue calls, with a plain HTTP exchange against the sync
// server stand-in (stubs/standin/sync/SyncServer).
package com.gallavio.platform;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state. Constructing it with a context makes isConnected answer from
 * that context's connectivity service; SyncManager asks it before each sync.
 */
public class NetworkStatus {

    private static volatile Context sContext;

    public NetworkStatus(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Whether a network is connected; true when no NetworkStatus was made yet, so the sync
     * itself finds out.
     */
    public static boolean isConnected() {
        Context context = sContext;
        if (context == null) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return true;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
