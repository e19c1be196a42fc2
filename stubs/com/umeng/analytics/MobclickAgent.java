// Stand-in for the Umeng analytics SDK, which no registry serves: every call does nothing and
// nothing is recorded or sent.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    private MobclickAgent() {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onEvent(Context context, String eventId) {
    }

    public static void updateOnlineConfig(Context context) {
    }
}
