package com.galtedex.coshipdialer.utils;

import android.app.Activity;
import android.os.Bundle;

import com.galtedex.coshipdialer.MainActivity;

/**
 * Base of the app's plain screens. The style (ResourceHelp) is set up before the subclass builds
 * its views, so a screen opened first, e.g. from a notification, draws with the chosen style too.
 */
public class BaseActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainActivity.initStyle(getApplicationContext());
	}
}
