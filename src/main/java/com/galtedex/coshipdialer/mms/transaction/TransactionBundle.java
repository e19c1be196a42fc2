package com.galtedex.coshipdialer.mms.transaction;

import android.os.Bundle;

import com.galtedex.coshipdialer.mms.SimId;

/**
 * The extras of a TransactionService intent that describe one transaction: its SIM, its type,
 * the stored message or raw push data it works on, and optionally the MMSC and proxy to use.
 */
public class TransactionBundle {
	public static final String SIM_ID = "simId";
	public static final String TRANSACTION_TYPE = "type";
	public static final String URI = "uri";
	public static final String PUSH_DATA = "mms-push-data";
	public static final String MMSC_URL = "mmsc-url";
	public static final String PROXY_ADDRESS = "proxy-address";
	public static final String PROXY_PORT = "proxy-port";

	private final Bundle mBundle;

	public TransactionBundle(SimId simId, int transactionType, String uri) {
		mBundle = new Bundle();
		mBundle.putSerializable(SIM_ID, simId);
		mBundle.putInt(TRANSACTION_TYPE, transactionType);
		mBundle.putString(URI, uri);
	}

	public TransactionBundle(Bundle bundle) {
		mBundle = bundle == null ? new Bundle() : bundle;
	}

	public Bundle getBundle() {
		return mBundle;
	}

	/** The SIM of the transaction; SIM1 when the bundle names none. */
	public SimId getSimId() {
		Object simId = mBundle.getSerializable(SIM_ID);
		return simId instanceof SimId ? (SimId) simId : SimId.SIM1;
	}

	/** -1 when the bundle holds no type. */
	public int getTransactionType() {
		return mBundle.getInt(TRANSACTION_TYPE, -1);
	}

	public String getUri() {
		return mBundle.getString(URI);
	}

	public byte[] getPushData() {
		return mBundle.getByteArray(PUSH_DATA);
	}

	public String getMmscUrl() {
		return mBundle.getString(MMSC_URL);
	}

	public String getProxyAddress() {
		return mBundle.getString(PROXY_ADDRESS);
	}

	public int getProxyPort() {
		return mBundle.getInt(PROXY_PORT, -1);
	}

	@Override
	public String toString() {
		return "transactionType: " + getTransactionType() + " uri: " + getUri() + " pushData: "
				+ (getPushData() != null ? getPushData().length + " bytes" : "none") + " mmscUrl: " + getMmscUrl()
				+ " proxyAddress: " + getProxyAddress() + " proxyPort: " + getProxyPort();
	}
}
