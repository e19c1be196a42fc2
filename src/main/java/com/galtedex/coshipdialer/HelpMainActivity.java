package com.galtedex.coshipdialer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.galtedex.coshipdialer.utils.BaseFragmentActivity;

/**
 * First-run help: one swiped page (DummySectionFragmentHelp) per picture. MainActivity opens it
 * while the stored help version differs from the application's, and the last page's start button
 * stores the version and closes it.
 */
public class HelpMainActivity extends BaseFragmentActivity {
	public static final int[] images = new int[] { R.drawable.help01, R.drawable.help02, R.drawable.help03,
			R.drawable.help04 };
	public static HelpMainActivity mHelpMainActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHelpMainActivity = this;
		setContentView(R.layout.activity_main_help_view);
		ViewPager mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(new HelpPagerAdapter(getSupportFragmentManager()));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mHelpMainActivity == this) {
			mHelpMainActivity = null;
		}
	}

	private class HelpPagerAdapter extends FragmentPagerAdapter {
		public HelpPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return new DummySectionFragmentHelp(position);
		}

		@Override
		public int getCount() {
			return images.length;
		}
	}
}
