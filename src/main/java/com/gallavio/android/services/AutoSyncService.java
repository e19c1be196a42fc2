package com.gallavio.android.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.gallavio.android.Constants;
import com.gallavio.android.SyncmlStatuesReciver;
import com.gallavio.android.SyncmlUtil;
import com.gallavio.android.Util;
import com.gallavio.syncml.spds.SyncManager;

/**
 * Syncs the contacts on the interval chosen on the sync screen while its auto sync switch is
 * on (the "syncml" preferences: SYNC_MODE 1, SyncInterval in minutes), through a repeating
 * alarm that starts this service with Constants.ACTION_SYNCML_AUTO. A started service without
 * that action, or a bound client's updateSyncMode, (re)schedules the alarm after the chosen
 * mode; stop cancels it and ends the service.
 */
public class AutoSyncService extends Service {

    private static final String TAG = "AutoSyncService";
    private static final String PREFS = "syncml";
    private static final int DEFAULT_INTERVAL = 60;

    private final AutoSyncBinder binder = new AutoSyncBinder();

    public class AutoSyncBinder extends Binder {

        public void stop() {
            cancelSchedule();
            stopSelf();
        }

        public void updateSyncMode() {
            AutoSyncService.this.updateSyncMode();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && Constants.ACTION_SYNCML_AUTO.equals(intent.getAction())) {
            runAutoSync();
        } else {
            updateSyncMode();
        }
        return START_STICKY;
    }

    private void updateSyncMode() {
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getInt("SYNC_MODE", 0) == 1) {
            schedule(prefs.getInt("SyncInterval", DEFAULT_INTERVAL));
        } else {
            cancelSchedule();
        }
    }

    private PendingIntent alarmIntent() {
        Intent intent = new Intent(this, AutoSyncService.class);
        intent.setAction(Constants.ACTION_SYNCML_AUTO);
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void schedule(int minutes) {
        long interval = Math.max(1, minutes) * 60L * 1000L;
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = alarmIntent();
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, pendingIntent);
        Constants.am = am;
        Constants.pendingIntent = pendingIntent;
        Log.e(TAG, "auto sync every " + minutes + " minutes");
    }

    private void cancelSchedule() {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(alarmIntent());
        Constants.pendingIntent = null;
        Log.e(TAG, "auto sync off");
    }

    /**
     * Syncs when the sync login holds, the account is not kicked, no other sync runs and a
     * network is there; the sync's end (Util.syncmlEnd) clears the running state.
     */
    private void runAutoSync() {
        if (!Util.getLoginStatue() || Util.getType(this) == 0 || Util.getAccountKickState()
                || !Util.getCanRunstatus() || !(Util.isMobileConnected(this) || Util.isWifiConnected(this))) {
            Log.e(TAG, "auto sync skipped");
            return;
        }
        if (Constants.context == null) {
            Constants.context = getApplicationContext();
        }
        Constants.autoSyncmlGoing = true;
        Intent start = new Intent(Constants.AUTO_SYNCML_ACTION);
        start.putExtra("flag", SyncmlStatuesReciver.FLAG_START);
        sendBroadcast(start);
        final Context context = getApplicationContext();
        new Thread() {
            @Override
            public void run() {
                try {
                    SyncmlUtil.sync(context, SyncManager.TWO_WAY);
                } catch (Exception e) {
                    Log.e(TAG, "auto sync failed", e);
                    Util.syncmlEnd();
                }
            }
        }.start();
    }
}
