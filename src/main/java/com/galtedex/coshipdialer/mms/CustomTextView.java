/*
 * Times each press on the text view from finger down to finger up. Every event still reaches the
 * parent class handler. A release within 300 ms returns false, a longer one returns true, and
 * other actions return the parent's result. The times are kept in static fields, so all instances
 * share them.
 */
package com.galtedex.coshipdialer.mms;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.galtedex.coshipdialer.widget.StyleTextView;

public class CustomTextView extends StyleTextView {
	private String Tag = "CustomTextView";

	public CustomTextView(Context context) {
		super(context);
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * These are static, so a press on one instance can overwrite the times of a press on another.
	 */
	private static int downTime = 0;
	private static int upTime = 0;
	private static int dValue = 0;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean res = true;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downTime = (int) System.currentTimeMillis();
			res = super.onTouchEvent(event);
			Log.v(Tag, "res = " + res);

		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// For example, a down at 1000 and an up at 1250 give dValue 250. That is under 300, so
			// this release returns false.
			upTime = (int) System.currentTimeMillis();
			dValue = upTime - downTime;
			log();
			// a short tap is passed on but reported as not consumed
			if (dValue < 300) {
				super.onTouchEvent(event);
				res = false;
			} else {
				super.onTouchEvent(event);
			}

		} else {
			res = super.onTouchEvent(event);
		}
		return res;

	}

	/**
	 * Prints the down time, the up time and their difference at verbose level.
	 */
	private void log() {
		Log.v(Tag, "downTime = " + downTime);
		Log.v(Tag, "upTime = " + upTime);
		Log.v(Tag, "\u02b1\ufffd\ufffd\ufffd\u03aa \ufffd\ufffd" + dValue);
	}

}
