package com.galtedex.coshipdialer.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Helpers of the call screens around the core's calls, keys and network.
 */
public final class LinphoneUtils {

	private LinphoneUtils() {
	}

	/** The core's calls, oldest first; empty for no core. */
	public static List<LinphoneCall> getLinphoneCalls(LinphoneCore lc) {
		if (lc == null) {
			return new ArrayList<LinphoneCall>();
		}
		return new ArrayList<LinphoneCall>(Arrays.asList(lc.getCalls()));
	}

	/** The core's calls whose state is one of the given states. */
	public static List<LinphoneCall> getCallsInState(LinphoneCore lc, Collection<LinphoneCall.State> states) {
		List<LinphoneCall> foundCalls = new ArrayList<LinphoneCall>();
		for (LinphoneCall call : getLinphoneCalls(lc)) {
			if (states.contains(call.getState())) {
				foundCalls.add(call);
			}
		}
		return foundCalls;
	}

	/** True for a call that is connected, with or without its media running (not paused). */
	public static boolean isCallRunning(LinphoneCall call) {
		if (call == null) {
			return false;
		}
		LinphoneCall.State state = call.getState();
		return state == LinphoneCall.State.Connected || state == LinphoneCall.State.StreamsRunning;
	}

	/** During a call the volume keys set the call's volume; true when the key was used so. */
	public static boolean onKeyVolumeAdjust(int keyCode) {
		if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
			return false;
		}
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc == null || lc.getCallsNb() == 0) {
			return false;
		}
		AudioManager audioManager = (AudioManager) LinphoneManager.getInstance().getContext()
				.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager == null) {
			return false;
		}
		audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
				keyCode == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
				AudioManager.FLAG_SHOW_UI);
		return true;
	}

	/** Back leaves the call screen for the home screen, keeping the call; true when it did. */
	public static boolean onKeyBackGoHome(Activity activity, int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK || event.getRepeatCount() != 0) {
			return false;
		}
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
		return true;
	}

	/** True on Wi-Fi or Ethernet, or on a mobile network faster than GPRS, EDGE and iDEN. */
	public static boolean isHightBandwidthConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return false;
		}
		switch (info.getType()) {
		case ConnectivityManager.TYPE_WIFI:
		case ConnectivityManager.TYPE_ETHERNET:
			return true;
		case ConnectivityManager.TYPE_MOBILE:
			int subtype = info.getSubtype();
			return subtype != TelephonyManager.NETWORK_TYPE_GPRS && subtype != TelephonyManager.NETWORK_TYPE_EDGE
					&& subtype != TelephonyManager.NETWORK_TYPE_IDEN && subtype != TelephonyManager.NETWORK_TYPE_UNKNOWN;
		default:
			return false;
		}
	}
}
