// Stand-in for the Alipay SDK, which no registry serves: every payment answers unpaid, with the
// result string of a payment the user cancelled (resultStatus 6001). Only a test may set
// another answer, through setAnswerForTest.
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

public class AliPay {

    /**
     * A cancelled payment. The caller reads the four characters after "resultStatus={", here
     * 6001.
     */
    public static final String CANCEL_RESULT = "resultStatus={6001};memo={};result={}";

    private static volatile String answer = CANCEL_RESULT;

    public AliPay(Activity activity, Handler handler) {
    }

    /**
     * For tests only: the result string that pay returns from now on, for example
     * "resultStatus={9000};memo={};result={}". null restores CANCEL_RESULT.
     */
    public static void setAnswerForTest(String result) {
        answer = (result == null) ? CANCEL_RESULT : result;
    }

    /**
     * Nothing is charged and no Alipay screen is shown.
     */
    public String pay(String orderInfo) {
        return answer;
    }
}
