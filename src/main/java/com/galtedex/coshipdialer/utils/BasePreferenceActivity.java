package com.galtedex.coshipdialer.utils;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.galtedex.coshipdialer.MainActivity;

/**
 * Preference screens; sets up the style before the subclass builds its views, as BaseActivity
 * does.
 */
public class BasePreferenceActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainActivity.initStyle(getApplicationContext());
	}
}
