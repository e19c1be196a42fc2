package com.galtedex.coshipdialer.mms.transaction;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

/**
 * Plays a notification sound at a given volume on a given stream, one sound at a time: a new
 * play stops the one before. A sound that is not looping releases itself when it ends.
 */
public class NotificationPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private final String mTag;
	private MediaPlayer mPlayer;

	public NotificationPlayer(String tag) {
		mTag = tag != null ? tag : "NotificationPlayer";
	}

	/**
	 * @param volume fraction (0 to 1) of the stream's own volume
	 */
	public synchronized void play(Context context, Uri uri, boolean looping, int stream, float volume) {
		stop();
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager != null && audioManager.getStreamVolume(stream) == 0) {
			// the stream is muted
			return;
		}
		MediaPlayer player = new MediaPlayer();
		try {
			player.setAudioStreamType(stream);
			player.setDataSource(context, uri);
			player.setLooping(looping);
			player.setVolume(volume, volume);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
			player.prepare();
			player.start();
			mPlayer = player;
		} catch (IOException e) {
			Log.w(mTag, "error loading sound for " + uri, e);
			player.release();
		} catch (RuntimeException e) {
			Log.w(mTag, "error playing sound for " + uri, e);
			player.release();
		}
	}

	public synchronized void stop() {
		if (mPlayer != null) {
			try {
				mPlayer.stop();
			} catch (IllegalStateException e) {
				// never started
			}
			mPlayer.release();
			mPlayer = null;
		}
	}

	@Override
	public synchronized void onCompletion(MediaPlayer mp) {
		if (mp == mPlayer) {
			mPlayer.release();
			mPlayer = null;
		} else {
			mp.release();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.w(mTag, "sound error what=" + what + " extra=" + extra);
		onCompletion(mp);
		return true;
	}
}
