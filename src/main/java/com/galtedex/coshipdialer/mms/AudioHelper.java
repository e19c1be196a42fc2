package com.galtedex.coshipdialer.mms;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

/**
 * Takes the audio focus while a voice message is recorded or played, so music and other
 * players pause, and gives it back afterwards.
 */
public class AudioHelper implements AudioManager.OnAudioFocusChangeListener {
	private static final String TAG = "AudioHelper";
	private static AudioHelper sIns;

	private final AudioManager mAudioManager;
	private boolean mHasFocus;

	private AudioHelper(Context context) {
		mAudioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
	}

	public static synchronized AudioHelper getIns(Context context) {
		if (sIns == null) {
			sIns = new AudioHelper(context);
		}
		return sIns;
	}

	/** Asks the other players to pause for a short while. */
	public synchronized boolean requestAudioFocus() {
		int res = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		mHasFocus = res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		Log.d(TAG, "requestAudioFocus: " + mHasFocus);
		return mHasFocus;
	}

	/** Lets the other players go on. */
	public synchronized void freeAudioFocus() {
		if (mHasFocus) {
			mAudioManager.abandonAudioFocus(this);
			mHasFocus = false;
		}
	}

	@Override
	public synchronized void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			mHasFocus = false;
		}
	}
}
