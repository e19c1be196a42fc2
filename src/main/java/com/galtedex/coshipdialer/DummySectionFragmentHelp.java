/*
 * Shows one page of a help walkthrough, where the index argument picks an image from
 * HelpMainActivity.images. Only the last page shows a start button; tapping it stores the current
 * app version under show_help_version in the default shared preferences, closes HelpMainActivity
 * if it is open, and sends the first-message string to MainActivity.
 */
package com.galtedex.coshipdialer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.galtedex.coshipdialer.settings.otaupdate.OtaUpdate;

public class DummySectionFragmentHelp extends Fragment {
	/**
	 * Page position; overwritten from the arguments in onCreateView.
	 */
	int index;

	/**
	 * For the framework, which rebuilds the page after a restore with the arguments it kept.
	 */
	public DummySectionFragmentHelp() {
	}

	/**
	 * index selects the page and must be inside HelpMainActivity.images, or the lookup below
	 * throws ArrayIndexOutOfBoundsException. It is kept in the arguments too.
	 */
	public DummySectionFragmentHelp(int index) {
		this.index = index;
		Bundle args = new Bundle();
		args.putInt("index", index);
		setArguments(args);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Read from the arguments so a page rebuilt through the no-argument constructor gets its
		// index back.
		index = getArguments().getInt("index");
		final View containerView = inflater.inflate(
				R.layout.help_fragment_main, container, false);

		ImageView mImageView = (ImageView) containerView
				.findViewById(R.id.imageview);
		mImageView.setImageResource(HelpMainActivity.images[index]);
		// If images holds 4 entries, only index 3 shows the button.
		if (index == HelpMainActivity.images.length - 1) {
			Button startButton = (Button) containerView.findViewById(R.id.start_button);
			startButton.setVisibility(View.VISIBLE);
			startButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v)
                {
                	// Default shared preferences resolve to the same file for any context of the
                	// app, so MainActivity's context serves here.
                	SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.mMainActivity);
                	SharedPreferences.Editor mEditor = mSharedPreferences.edit();
                	mEditor.putString("show_help_version", OtaUpdate.getVersion(containerView.getContext()));
                	// commit writes before returning, so the version is stored before the help
                	// screen closes.
                	mEditor.commit();
                	if(HelpMainActivity.mHelpMainActivity != null){
                		HelpMainActivity.mHelpMainActivity.finish();
                	}
                	MainActivity.onNetMessage(getResources().getString(R.string.first_mssage));
                }
			});
		}

		return containerView;
	}
}
