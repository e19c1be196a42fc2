package com.galtedex.coshipdialer.mms.transaction;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.galtedex.coshipdialer.mms.SimId;

/**
 * Where a transaction talks to: the MMSC URL and the optional HTTP proxy, given directly or read
 * from the phone's APN of type "mms".
 */
public class TransactionSettings {
	private static final String TAG = "TransactionSettings";

	private static final Uri CURRENT_APN_URI = Uri.parse("content://telephony/carriers/current");
	private static final String[] APN_PROJECTION = { "type", "mmsc", "mmsproxy", "mmsport" };
	private static final int COLUMN_TYPE = 0;
	private static final int COLUMN_MMSC = 1;
	private static final int COLUMN_MMSPROXY = 2;
	private static final int COLUMN_MMSPORT = 3;

	private final SimId mSimId;
	private String mServiceCenter;
	private String mProxyAddress;
	private int mProxyPort = -1;

	/**
	 * Reads the MMSC and proxy of the current APN that serves MMS (named apnName when not null).
	 * When the APN table cannot be read, the settings stay empty and the transaction fails.
	 */
	public TransactionSettings(SimId simId, Context context, String apnName) {
		mSimId = simId;
		String selection = apnName != null ? "apn=?" : null;
		String[] selectionArgs = apnName != null ? new String[] { apnName.trim() } : null;
		Cursor cursor;
		try {
			cursor = context.getContentResolver().query(CURRENT_APN_URI, APN_PROJECTION, selection, selectionArgs, null);
		} catch (RuntimeException e) {
			Log.w(TAG, "TransactionSettings: can't read the APN table, e=" + e);
			return;
		}
		if (cursor == null) {
			Log.w(TAG, "TransactionSettings: no APN found");
			return;
		}
		try {
			while (cursor.moveToNext() && TextUtils.isEmpty(mServiceCenter)) {
				if (!isValidApnType(cursor.getString(COLUMN_TYPE))) {
					continue;
				}
				mServiceCenter = trim(cursor.getString(COLUMN_MMSC));
				mProxyAddress = trim(cursor.getString(COLUMN_MMSPROXY));
				if (isProxySet()) {
					String port = cursor.getString(COLUMN_MMSPORT);
					try {
						mProxyPort = Integer.parseInt(port);
					} catch (NumberFormatException e) {
						Log.w(TAG, "TransactionSettings: bad proxy port " + port);
						mProxyPort = 80;
					}
				}
			}
		} finally {
			cursor.close();
		}
		Log.v(TAG, "APN setting: MMSC: " + mServiceCenter + " proxy: " + mProxyAddress + " port: " + mProxyPort);
	}

	public TransactionSettings(SimId simId, String mmscUrl, String proxyAddr, int proxyPort) {
		mSimId = simId;
		mServiceCenter = trim(mmscUrl);
		mProxyAddress = trim(proxyAddr);
		mProxyPort = proxyPort;
	}

	private static String trim(String value) {
		return value == null ? null : value.trim();
	}

	/** An APN serves MMS when its types are empty, "*" or name "mms". */
	private static boolean isValidApnType(String types) {
		if (TextUtils.isEmpty(types)) {
			return true;
		}
		for (String type : types.split(",")) {
			type = type.trim();
			if (type.equals("mms") || type.equals("*")) {
				return true;
			}
		}
		return false;
	}

	public SimId getSimId() {
		return mSimId;
	}

	public String getMmscUrl() {
		return mServiceCenter;
	}

	public String getProxyAddress() {
		return mProxyAddress;
	}

	public int getProxyPort() {
		return mProxyPort;
	}

	public boolean isProxySet() {
		return !TextUtils.isEmpty(mProxyAddress);
	}
}
