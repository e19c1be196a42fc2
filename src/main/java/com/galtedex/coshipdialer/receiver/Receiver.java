/*
 * Starts NetService once the device finishes booting. It also logs the outcome of the register
 * SMS, which arrives as a broadcast carrying the phone number under PHONENUMBER_REGISTER.
 */
package com.galtedex.coshipdialer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galtedex.coshipdialer.service.NetService;

public class Receiver extends BroadcastReceiver {
	
	public static String ACTION_SMS_SENT_REGISTER = "SMS_SENT_REGISTER_ACTION";
	
	public static String PHONENUMBER_REGISTER = "REGISTER_PHONENUMBER";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			Intent intentService = new Intent(
					context, NetService.class);
			context.startService(intentService);
		}
		if (action.equals(ACTION_SMS_SENT_REGISTER)) {
			String number = intent.getStringExtra(PHONENUMBER_REGISTER);
			// getResultCode carries the status the sender attached to this broadcast, for example
			// Activity.RESULT_OK when the SMS went out.
			Log.i("Receiver", "register number="+number+", result code="+getResultCode());
		}
	}

}
