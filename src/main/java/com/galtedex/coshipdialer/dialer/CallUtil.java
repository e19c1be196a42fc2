package com.galtedex.coshipdialer.dialer;

import android.content.Intent;
import android.net.Uri;

/**
 * Builds the tel: URI and the SIM call intent for a number.
 */
public class CallUtil {
    public static final String SCHEME_TEL = "tel";

    /** A tel: URI for the number, e.g. "tel:123". */
    public static Uri getCallUri(String number) {
        return Uri.fromParts(SCHEME_TEL, number, null);
    }

    /** An ACTION_CALL intent for the number. */
    public static Intent getCallIntent(String number) {
        return new Intent(Intent.ACTION_CALL, getCallUri(number));
    }

    private CallUtil() {
    }
}
