/*
 * Reads the device ID from the telephony service and returns true only when it is non-null and
 * equals the fixed fifteen-character string; a null ID gives false.
 */
package com.gallavio.android;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Utility methods for Android
 *
 */
public class AndroidUtils {

	/**
	 * 判断是否为模拟器 emulator
	 */
	public static boolean isSimulator(Context mContext) {
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		if (imei != null && imei.equals("000000000000000")) {
			return true;
		}else
			return false;
	}
}
