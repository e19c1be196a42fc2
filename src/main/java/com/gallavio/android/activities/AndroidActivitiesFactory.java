package com.gallavio.android.activities;

import android.app.Activity;

/**
 * The screens of the sync client.
 */
public class AndroidActivitiesFactory {

    public Class<? extends Activity> getLoginScreen() {
        return AndroidLoginScreen.class;
    }
}
