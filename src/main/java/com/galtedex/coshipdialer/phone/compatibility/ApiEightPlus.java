/*
 * Supplies code that needs API level 8, returning the AudioManager broadcast action sent when
 * Bluetooth SCO audio state changes.
 */
package com.galtedex.coshipdialer.phone.compatibility;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;

@TargetApi(8)
public class ApiEightPlus {
	public static void initPushNotificationService(Context context) {
	}
	
	public static String getAudioManagerEventForBluetoothConnectionStateChangedEvent() {
		return AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED;
	}
}
