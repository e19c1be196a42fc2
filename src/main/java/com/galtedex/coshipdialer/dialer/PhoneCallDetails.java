package com.galtedex.coshipdialer.dialer;

import android.net.Uri;

/**
 * One call log entry as the call detail screen shows it.
 */
public class PhoneCallDetails {
    /** The id of the call log row. */
    public final long id;
    /** The number of the other party. */
    public final CharSequence number;
    /** The call types, one of CallLog.Calls' types each. */
    public final int[] callTypes;
    /** The date of the call, in milliseconds since the epoch. */
    public final long date;
    /** The duration of the call, in seconds. */
    public final long duration;
    /** The name cached in the call log, "" when there is none. */
    public final CharSequence name;
    /** The contact lookup URI cached in the call log, or null. */
    public final Uri contactUri;

    public PhoneCallDetails(long id, CharSequence number, int[] callTypes, long date,
            long duration, CharSequence name, Uri contactUri) {
        this.id = id;
        this.number = number;
        this.callTypes = callTypes;
        this.date = date;
        this.duration = duration;
        this.name = name;
        this.contactUri = contactUri;
    }
}
