package com.galtedex.coshipdialer.utils;

import android.app.ListActivity;
import android.os.Bundle;

import com.galtedex.coshipdialer.MainActivity;

/**
 * List screens; sets up the style before the subclass builds its views, as BaseActivity does.
 */
public class BaseListActivity extends ListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainActivity.initStyle(getApplicationContext());
	}
}
