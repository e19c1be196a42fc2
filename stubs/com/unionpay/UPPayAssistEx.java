// Stand-in for the UnionPay SDK, which no registry serves: every payment answers unpaid. The
// caller's onActivityResult gets an Intent whose "pay_result" extra is "cancel".
package com.unionpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class UPPayAssistEx {

    public static final int REQUEST_CODE = 10;
    public static final String KEY_PAY_RESULT = "pay_result";
    public static final String CANCEL = "cancel";

    private UPPayAssistEx() {
    }

    /**
     * Nothing is charged and no payment screen is started. The result is posted to the main
     * looper and handed to activity.onActivityResult(REQUEST_CODE, RESULT_OK, data), where data
     * carries "cancel" under "pay_result".
     */
    public static void startPayByJAR(final Activity activity, Class<?> payActivity,
            String spId, String sysProvider, String tn, String mode) {
        final Intent data = new Intent();
        data.putExtra(KEY_PAY_RESULT, CANCEL);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                deliverResult(activity, data);
            }
        });
    }

    private static void deliverResult(Activity activity, Intent data) {
        try {
            Method method = Activity.class.getDeclaredMethod("onActivityResult",
                    int.class, int.class, Intent.class);
            method.setAccessible(true);
            method.invoke(activity, REQUEST_CODE, Activity.RESULT_OK, data);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
