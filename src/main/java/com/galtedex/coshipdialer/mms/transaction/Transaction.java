package com.galtedex.coshipdialer.mms.transaction;

import android.content.Context;
import android.util.Log;

import com.galtedex.coshipdialer.mms.SimId;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * One exchange with the MMSC: download a message, send one, or send a read report. process()
 * runs it on its own thread; when it ends, its state is SUCCESS or FAILED and its observers are
 * told. PDUs go over HTTP, through the APN's proxy when it has one.
 */
public abstract class Transaction extends Observable {
	private static final String TAG = "Transaction";

	public static final int NOTIFICATION_TRANSACTION = 0;
	public static final int RETRIEVE_TRANSACTION = 1;
	public static final int SEND_TRANSACTION = 2;
	public static final int READREC_TRANSACTION = 3;

	private static final String HDR_VALUE_ACCEPT = "*/*, application/vnd.wap.mms-message, application/vnd.wap.sic";
	private static final String HDR_VALUE_CONTENT_TYPE = "application/vnd.wap.mms-message";

	protected final SimId mSimId;
	protected final Context mContext;
	protected final int mServiceId;
	protected final TransactionSettings mTransactionSettings;
	protected final TransactionState mTransactionState = new TransactionState();
	/** What makes two transactions the same work: a transaction id, location or message. */
	protected String mId;

	public Transaction(SimId simId, Context context, int serviceId, TransactionSettings settings) {
		mSimId = simId;
		mContext = context;
		mServiceId = serviceId;
		mTransactionSettings = settings;
	}

	public TransactionState getState() {
		return mTransactionState;
	}

	public int getServiceId() {
		return mServiceId;
	}

	public SimId getSimId() {
		return mSimId;
	}

	public abstract int getType();

	/**
	 * Starts the work; observers hear of its end.
	 */
	public abstract void process();

	/**
	 * Two transactions are the same work when they are of one kind and have one id.
	 */
	public boolean isEquivalent(Transaction transaction) {
		return transaction != null && getClass().equals(transaction.getClass()) && mId != null
				&& mId.equals(transaction.mId);
	}

	/**
	 * Posts the PDU to the MMSC and gives back its answer.
	 */
	protected byte[] sendPdu(byte[] pdu) throws IOException {
		return sendPdu(pdu, mTransactionSettings.getMmscUrl());
	}

	protected byte[] sendPdu(byte[] pdu, String url) throws IOException {
		if (pdu == null) {
			throw new IOException("no PDU to send");
		}
		return httpConnection(url, pdu);
	}

	/**
	 * Fetches the PDU at url (a message's content location).
	 */
	protected byte[] getPdu(String url) throws IOException {
		return httpConnection(url, null);
	}

	private byte[] httpConnection(String url, byte[] body) throws IOException {
		if (url == null) {
			throw new IOException("no URL (MMSC not set)");
		}
		HttpURLConnection connection;
		if (mTransactionSettings != null && mTransactionSettings.isProxySet()) {
			Proxy proxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(
					mTransactionSettings.getProxyAddress(), mTransactionSettings.getProxyPort()));
			connection = (HttpURLConnection) new URL(url).openConnection(proxy);
		} else {
			connection = (HttpURLConnection) new URL(url).openConnection();
		}
		try {
			int timeout = MmsConfig.getHttpSocketTimeout();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setRequestProperty("Accept", HDR_VALUE_ACCEPT);
			connection.setRequestProperty("User-Agent", MmsConfig.getUserAgent());
			if (body != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", HDR_VALUE_CONTENT_TYPE);
				connection.setFixedLengthStreamingMode(body.length);
				OutputStream out = connection.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			} else {
				connection.setRequestMethod("GET");
			}
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP error: " + status + " " + connection.getResponseMessage());
			}
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				return out.toByteArray();
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Ends the transaction: FAILED unless it was marked SUCCESS, then tells the observers.
	 */
	protected void finish() {
		if (mTransactionState.getState() != TransactionState.SUCCESS) {
			mTransactionState.setState(TransactionState.FAILED);
			Log.w(TAG, this + " failed");
		}
		notifyObservers();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ": serviceId=" + mServiceId + ", simId=" + mSimId + ", id=" + mId;
	}
}
