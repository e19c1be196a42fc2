package com.galtedex.coshipdialer.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * The advert strip of the settings page. While a finger is on it the page's automatic
 * scrolling pauses; slide moves it by whole adverts, animated.
 */
public class MyGallery extends Gallery {

	private SettingsAdvert mSettingsAdvert;

	public MyGallery(Context context) {
		super(context);
	}

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setmSettingsAdvert(SettingsAdvert settingsAdvert) {
		mSettingsAdvert = settingsAdvert;
	}

	/**
	 * Moves by count adverts: forward when positive, back when negative.
	 */
	public void slide(int count) {
		int keyCode = count > 0 ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
		for (int i = 0; i < Math.abs(count); i++) {
			onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		}
	}

	/**
	 * A fling moves one advert, like slide.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		slide(velocityX < 0 ? 1 : -1);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mSettingsAdvert != null) {
			int action = event.getActionMasked();
			if (action == MotionEvent.ACTION_DOWN) {
				mSettingsAdvert.setFling(false);
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				mSettingsAdvert.setFling(true);
			}
		}
		return super.onTouchEvent(event);
	}
}
