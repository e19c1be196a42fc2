package com.galtedex.coshipdialer.phone;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtedex.coshipdialer.R;

import org.linphone.core.LinphoneCore;

/**
 * The DTMF keypad of the call screen (layout numpad). A click on a key sends its tone to the
 * other side of the call; with the attribute play_dtmf the tone is also heard here while the key
 * is held. A key is any text view of the layout whose text is one of 0-9, * and #.
 */
public class Numpad extends LinearLayout {
	private static final String DTMF_KEYS = "0123456789*#";
	private final boolean mPlayDtmf;

	public Numpad(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Numpad);
		mPlayDtmf = a.getBoolean(R.styleable.Numpad_play_dtmf, false);
		a.recycle();
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.numpad, this, true);
		setKeyListeners(this);
	}

	private void setKeyListeners(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof TextView) {
				CharSequence text = ((TextView) child).getText();
				if (text != null && text.length() == 1 && DTMF_KEYS.indexOf(text.charAt(0)) >= 0) {
					DtmfKey key = new DtmfKey(text.charAt(0));
					child.setOnClickListener(key);
					child.setOnTouchListener(key);
				}
			} else if (child instanceof ViewGroup) {
				setKeyListeners((ViewGroup) child);
			}
		}
	}

	private class DtmfKey implements View.OnClickListener, View.OnTouchListener {
		private final char mKey;

		DtmfKey(char key) {
			mKey = key;
		}

		@Override
		public void onClick(View v) {
			LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
			if (lc != null) {
				lc.sendDtmf(mKey);
			}
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
			if (!mPlayDtmf || lc == null) {
				return false;
			}
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lc.playDtmf(mKey, -1);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				lc.stopDtmf();
				break;
			default:
				break;
			}
			return false;
		}
	}
}
