package com.galtedex.coshipdialer.utils;

import com.galtedex.coshipdialer.net.NetUpgrade;
import com.galtedex.coshipdialer.service.NetService;

public class AppUtils {
	private static NetUpgrade mNetUpgrade;

	/**
	 * The installed version number as NetUpgrade reads it, -1 when unreadable. Must run while
	 * NetService runs.
	 */
	public static synchronized float getApplicationVersion() {
		if (mNetUpgrade == null) {
			mNetUpgrade = new NetUpgrade(NetService.instance());
		}
		return mNetUpgrade.getApplicationVersion();
	}
}
