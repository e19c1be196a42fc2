/*
 * Handles the broadcasts that mark a sync starting or ending. It shows or removes the ongoing sync
 * notification and keeps the shared Constants.autoSyncmlGoing flag in step with it.
 */
package com.gallavio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SyncmlStatuesReciver extends BroadcastReceiver {

    public static int FLAG_START = 1;
    public static int FLAG_END = 2;
    private  String TAG = "SyncmlStatuesReciver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing "flag" extra reads as 0, which matches neither constant, so such broadcasts
        // are ignored.
        int flag = intent.getIntExtra("flag",0);
        Log.e(TAG,"==========onReceive============flag = "+flag);
        if (flag == FLAG_START){
            NotificationUtil.showSyncmlFication(context);
            Constants.autoSyncmlGoing = true;
        }else if(flag == FLAG_END){
            NotificationUtil.removeNotification(context, Constants.SYNCML_GOING_NOTICFIATION_ID);
            Constants.autoSyncmlGoing =  false;
        }
    }
}
