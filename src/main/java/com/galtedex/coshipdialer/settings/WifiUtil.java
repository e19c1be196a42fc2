/*
 * Turns on the device's Wi-Fi hotspot and reads its state through WifiManager methods found by
 * reflection. It also stores a router name and code in the "remote" SharedPreferences file and
 * reads them back. The hotspot methods are instance methods that use the manager passed in by the
 * caller. The preference methods are static and share the keys "server_name" and "server_code", so
 * the getters return null until SaveInfo has run. Reflection failures are printed or logged, never
 * thrown.
 */
package com.galtedex.coshipdialer.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WifiUtil {

	String TAG = "WifiUtil";
	/**
	 * Hotspot state codes. getWifiApState returns the platform's raw int, and on any exception it
	 * falls back to WIFI_AP_STATE_FAILED (14), so a failed lookup looks the same as a reported
	 * failure.
	 */
	public static final int WIFI_AP_STATE_DISABLING = 10;
	public static final int WIFI_AP_STATE_DISABLED = 11;
	public static final int WIFI_AP_STATE_ENABLING = 12;
	public static final int WIFI_AP_STATE_ENABLED = 13;
	public static final int WIFI_AP_STATE_FAILED = 14;

	public static final String WIFI_AP_DEFAULT_SSID = "Galtedex_Remote";
	public static final String WIFI_AP_DEFAULT_SHAREDKEY = "11111111";
	
	public static final String WIFI_DEFAULT_NAME = "TP-LINK_24G_Galtedex";
	public static final String WIFI_DEFAULT_CODE = "<WIFI_PASSWORD>";

	/**
	 * Builds a WPA/WPA2-PSK configuration with the default SSID and key, allowing both TKIP and
	 * CCMP. It passes that configuration with true to setWifiApEnabled, found on the manager's
	 * runtime class. Every listed exception is printed and swallowed, so the caller gets no sign
	 * of failure.
	 */
	public void stratWifiAp(WifiManager wifiManager) {
		Method method1 = null;
		try {
			method1 = wifiManager.getClass().getMethod("setWifiApEnabled",
					WifiConfiguration.class, boolean.class);
			WifiConfiguration netConfig = new WifiConfiguration();

			netConfig.SSID = WIFI_AP_DEFAULT_SSID;
			netConfig.allowedAuthAlgorithms
					.set(WifiConfiguration.AuthAlgorithm.OPEN);
			netConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			netConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			netConfig.allowedKeyManagement
					.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			netConfig.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.TKIP);
			netConfig.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.CCMP);
			netConfig.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.CCMP);
			netConfig.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.TKIP);
			netConfig.preSharedKey = WIFI_AP_DEFAULT_SHAREDKEY;

			// The reflective call's return value is only logged; nothing checks whether the
			// hotspot actually started.
			Object num = method1.invoke(wifiManager, netConfig, true);
			Log.i(TAG, " num:" + num);
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (InvocationTargetException e1) {
			e1.printStackTrace();
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		}
	}

	public int getWifiApState(WifiManager wifiManager) {
		try {
			Method method2 = wifiManager.getClass().getMethod("getWifiApState");
			// The cast assumes the call returns an Integer. A ClassCastException or
			// NullPointerException lands in the catch and yields 14, like any other failure.
			int tmp = ((Integer) method2.invoke(wifiManager)).intValue();
			Log.i(TAG, "wifi state:  " + tmp);
			return tmp;
		} catch (Exception e) {
			Log.i(TAG, "Cannot get WiFi AP state" + e);
			return WIFI_AP_STATE_FAILED;
		}
	}

	public final static int REMOOTE_TYPE_DATA_FORM_REMOTE = 0;
	public final static int REMOOTE_TYPE_DATA_FORM_CLIENT = 1;
	/**
	 * Mutable static shared by every user of the class; it starts as REMOOTE_TYPE_DATA_FORM_REMOTE
	 * (0).
	 */
	public static int REMOTE_TYPE = REMOOTE_TYPE_DATA_FORM_REMOTE;

	// 将路由器名称和密码保存到preference
	public static void SaveInfo(Context mContext, String name, String code) {
		SharedPreferences Preferences = mContext.getSharedPreferences("remote",
				Context.MODE_APPEND);
		SharedPreferences.Editor mEditor = Preferences.edit();
		mEditor.putString("server_name", name);
		mEditor.putString("server_code", code);
		// commit writes synchronously and returns a success flag, which is ignored here.
		mEditor.commit();
	}

	// 获取路由器名称
	public static String getWifiName(Context mContext) {
		SharedPreferences Preferences = mContext.getSharedPreferences("remote",
				Context.MODE_APPEND);
		// Returns null when nothing has been saved under "server_name".
		String name = Preferences.getString("server_name", null);
		return name;
	}

	// 获取路由器密码
	public static String getWificode(Context mContext) {
		SharedPreferences Preferences = mContext.getSharedPreferences("remote",
				Context.MODE_APPEND);
		// Returns null when nothing has been saved under "server_code".
		String code = Preferences.getString("server_code", null);
		return code;
	}

}
