package com.galtedex.coshipdialer.dialer;

import android.provider.CallLog;

/**
 * The columns read from {@link CallLog.Calls} by the call log list, the call detail screen and
 * Utils.getLastCallLog. Readers use the positions, so the order of _PROJECTION must follow the
 * index constants below.
 */
public final class CallLogQuery {
    public static final String[] _PROJECTION = new String[] {
            CallLog.Calls._ID,                 // 0
            CallLog.Calls.NUMBER,              // 1
            CallLog.Calls.DATE,                // 2
            CallLog.Calls.DURATION,            // 3
            CallLog.Calls.TYPE,                // 4
            CallLog.Calls.CACHED_NAME,         // 5
            CallLog.Calls.CACHED_LOOKUP_URI,   // 6
            CallLog.Calls.CACHED_NUMBER_TYPE,  // 7
            CallLog.Calls.CACHED_NUMBER_LABEL, // 8
            CallLog.Calls.NEW,                 // 9
    };

    public static final int ID = 0;
    public static final int NUMBER = 1;
    public static final int DATE = 2;
    public static final int DURATION = 3;
    public static final int CALL_TYPE = 4;
    public static final int CACHED_NAME = 5;
    public static final int CACHED_LOOKUP_URI = 6;
    public static final int CACHED_NUMBER_TYPE = 7;
    public static final int CACHED_NUMBER_LABEL = 8;
    public static final int NEW = 9;

    private CallLogQuery() {
    }
}
