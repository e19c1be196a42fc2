/*
 * Declares an Activity subclass that adds no behavior of its own.
 */
package com.galtedex.coshipdialer.mms.ui;

import android.app.Activity;

public class MobilePaperShowActivity extends Activity {

}
