package com.galtedex.coshipdialer.pay;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galtedex.coshipdialer.net.NetHttp;

import java.util.HashMap;
import java.util.Map;

/**
 * Network helpers of the pay screens.
 */
public class PayNetUtils {

	/**
	 * Posts params (none when null) as a form to url and returns the answer's body, its lines
	 * joined; "" when the request fails.
	 */
	public static String getRequest(String url, Map<String, String> params) {
		HashMap<String, String> form = new HashMap<String, String>();
		if (params != null) {
			form.putAll(params);
		}
		return new NetHttp().sendPost(url, form, true);
	}

	/**
	 * Whether a network is connected.
	 */
	public static boolean isOpenNetwork(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager == null) {
			return false;
		}
		NetworkInfo info = connManager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
