package com.galtedex.coshipdialer.phone;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

/**
 * Sends the call audio to a Bluetooth headset when one is connected. LinphoneManager gives it
 * the context when it starts; before that no headset is seen.
 */
public class BluetoothManager {
	private static final String TAG = "BluetoothManager";
	private static BluetoothManager instance;

	private Context mContext;
	private AudioManager mAudioManager;

	public static synchronized BluetoothManager getInstance() {
		if (instance == null) {
			instance = new BluetoothManager();
		}
		return instance;
	}

	private BluetoothManager() {
	}

	synchronized void initBluetooth(Context context) {
		mContext = context;
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/** True when Bluetooth is on and a headset is connected that can carry call audio. */
	public synchronized boolean isBluetoothHeadsetAvailable() {
		if (mContext == null || mAudioManager == null || !mAudioManager.isBluetoothScoAvailableOffCall()) {
			return false;
		}
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			return adapter != null && adapter.isEnabled()
					&& adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
		} catch (SecurityException e) {
			Log.w(TAG, "no permission to read the Bluetooth state", e);
			return false;
		}
	}

	/** Opens the headset's audio link for the call; false when there is no headset. */
	public synchronized boolean routeAudioToBluetooth() {
		if (!isBluetoothHeadsetAvailable()) {
			return false;
		}
		mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		mAudioManager.setSpeakerphoneOn(false);
		mAudioManager.startBluetoothSco();
		mAudioManager.setBluetoothScoOn(true);
		return true;
	}
}
