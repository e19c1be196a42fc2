package com.galtedex.coshipdialer.settings;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns Wi-Fi on, scans and lists the access points found.
 */
public class WifiAdmin {

	private final WifiManager mWifiManager;

	public WifiAdmin(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
	}

	public void OpenWifi() {
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
		}
	}

	public void StartScan() {
		mWifiManager.startScan();
	}

	/**
	 * The access points of the last scan, in a list the caller may sort; empty before any scan.
	 */
	public List<ScanResult> GetWifiList() {
		List<ScanResult> results = mWifiManager.getScanResults();
		return results == null ? new ArrayList<ScanResult>() : new ArrayList<ScanResult>(results);
	}
}
