package com.galtedex.coshipdialer.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

/**
 * Hears the media button of a headset (registered by InCallActivity as the media button
 * receiver; it must be declared for android.intent.action.MEDIA_BUTTON) and passes a press of
 * the call key on to InCallActivity as ACTION_BLUE_KEY, where it answers or hangs up.
 */
public class BluetoothKeyReceiver extends BroadcastReceiver {
	/** The action InCallActivity listens for. */
	public static final String ACTION_BLUE_KEY = "com.galtedex.coshipdialer.phone.bluekeyboard";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			return;
		}
		KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0) {
			return;
		}
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
		case KeyEvent.KEYCODE_MEDIA_PLAY:
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_ENDCALL:
			Log.i("BluetoothKeyReceiver", "headset key " + event.getKeyCode());
			Intent key = new Intent(ACTION_BLUE_KEY);
			key.setPackage(context.getPackageName());
			context.sendBroadcast(key);
			if (isOrderedBroadcast()) {
				abortBroadcast();
			}
			break;
		default:
			break;
		}
	}
}
