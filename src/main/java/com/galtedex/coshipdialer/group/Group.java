/*
 * Forwards thread lookup-or-creation to QThread.getOrCreateThreadId and logs the returned id under
 * the "Group" tag before returning it.
 */
package com.galtedex.coshipdialer.group;

import android.content.Context;
import android.util.Log;

import com.galtedex.coshipdialer.mms.db.QThread;

public class Group {
    private static final String TAG = "Group";
    private static Object sDeletingThreadsLock = new Object();
    

    public static long getOrCreateThreadId( Context context, String address, int ctype, String owner) {
        long retVal = QThread.getOrCreateThreadId(context, address, ctype, owner);
        Log.d(TAG, "QThread getOrCreateThreadId for: " + retVal);
        return retVal;
    }
}
