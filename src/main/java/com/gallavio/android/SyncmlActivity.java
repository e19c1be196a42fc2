/*
 * An Activity whose onCreate only calls the superclass, so it sets no content view and leaves its
 * fields unset.
 */
package com.gallavio.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SyncmlActivity extends Activity {

    static String TAG_LOG = "SyncmlActivity";
    static TextView mTextView00;
    RelativeLayout handler_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


}
