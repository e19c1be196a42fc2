// Stand-in for the Alipay SDK, which no registry serves: every payment answers unpaid, with the
// result string of a payment the user cancelled (resultStatus 6001).
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

public class AliPay {

    /**
     * A cancelled payment. The caller reads the four characters after "resultStatus={", here
     * 6001.
     */
    public static final String CANCEL_RESULT = "resultStatus={6001};memo={};result={}";

    public AliPay(Activity activity, Handler handler) {
    }

    /**
     * Nothing is charged and no Alipay screen is shown.
     */
    public String pay(String orderInfo) {
        return CANCEL_RESULT;
    }
}
