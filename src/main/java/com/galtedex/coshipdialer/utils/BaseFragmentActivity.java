package com.galtedex.coshipdialer.utils;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.R;

/**
 * Fragment screens; sets up the style before the subclass builds its views, as BaseActivity does.
 * Closing plays the activity close animation unless the subclass turns exitUseAnim off.
 */
public class BaseFragmentActivity extends FragmentActivity {
	protected boolean exitUseAnim = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainActivity.initStyle(getApplicationContext());
	}

	@Override
	public void finish() {
		super.finish();
		if (exitUseAnim) {
			overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
		}
	}
}
