/*
 * Each send runs on its own thread. It loads the stored M-Send.req, stamps it with the current
 * date, posts it to the MMSC and checks the M-Send.conf against it. Network errors, missing or
 * mismatched confs, and refusals below the permanent-failure status are passed to RetryScheduler.
 * A rate-limit stop, a wrong message type and an MmsException end the try with no retry. On every
 * path the finally block reports mSendReqURI, which after success points into the sent box, and
 * calls finish().
 */
package com.galtedex.coshipdialer.mms.transaction;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.galtedex.coshipdialer.mms.SimId;
import com.galtedex.coshipdialer.mms.pdu.GenericPdu;
import com.galtedex.coshipdialer.mms.pdu.PduComposer;
import com.galtedex.coshipdialer.mms.pdu.PduHeaders;
import com.galtedex.coshipdialer.mms.pdu.PduParser;
import com.galtedex.coshipdialer.mms.pdu.PduPersister;

import java.io.IOException;
import java.util.Arrays;

/**
 * Sends an M-Send.req from the MMS outbox to the MMSC. When the M-Send.conf accepts it, the
 * message takes the id the MMSC gave it and moves to the sent box; a refusal is kept in its
 * response status.
 */
public class SendTransaction extends Transaction implements Runnable {
	private static final String TAG = "SendTransaction";

	private Uri mSendReqURI;

	/**
	 * Only parses the URI; whether it names an M-Send.req is checked later, in run.
	 */
	public SendTransaction(SimId simId, Context context, int serviceId, TransactionSettings settings, String uri) {
		super(simId, context, serviceId, settings);
		if (uri == null) {
			throw new IllegalArgumentException("no message to send");
		}
		mSendReqURI = Uri.parse(uri);
		mId = uri;
	}

	@Override
	public int getType() {
		return SEND_TRANSACTION;
	}

	@Override
	public void process() {
		new Thread(this, "SendTransaction").start();
	}

	@Override
	public void run() {
		try {
			// Over the limit, the send ends without scheduling a retry and without marking
			// success; the finally block still calls finish.
			if (RateController.getInstance().isLimitSurpassed()) {
				Log.w(TAG, "run: too many messages sent within the hour");
				return;
			}
			PduPersister persister = PduPersister.getPduPersister(mContext);
			GenericPdu sendReq = persister.load(mSendReqURI);
			if (sendReq.getMessageType() != PduHeaders.MESSAGE_TYPE_SEND_REQ) {
				Log.e(TAG, "run: " + mSendReqURI + " is no M-Send.req");
				return;
			}
			// With no stored transaction id, the current time in milliseconds, as the bytes of its
			// decimal string, becomes the id. The conf is matched against it further down.
			if (sendReq.getTransactionId() == null) {
				sendReq.setTransactionId(String.valueOf(System.currentTimeMillis()).getBytes());
			}
			// The date is in seconds and is written to both the PDU and the stored row, so they
			// agree; for example, 1500000 ms becomes 1500.
			long date = System.currentTimeMillis() / 1000L;
			sendReq.setDate(date);
			ContentValues values = new ContentValues(1);
			values.put(Telephony.Mms.DATE, date);
			SqliteWrapper.update(mContext, mContext.getContentResolver(), mSendReqURI, values, null, null);

			byte[] response = sendPdu(new PduComposer(mContext, sendReq).make());
			GenericPdu conf = new PduParser(response).parse();
			if (conf == null || conf.getMessageType() != PduHeaders.MESSAGE_TYPE_SEND_CONF) {
				Log.e(TAG, "run: no M-Send.conf received");
				RetryScheduler.scheduleRetry(mContext, mSendReqURI, mSimId);
				return;
			}
			// The comparison is byte by byte; a conf echoing another request's id is treated as no
			// answer and retried.
			if (!Arrays.equals(sendReq.getTransactionId(), conf.getTransactionId())) {
				Log.e(TAG, "run: the M-Send.conf answers another transaction");
				RetryScheduler.scheduleRetry(mContext, mSendReqURI, mSimId);
				return;
			}
			int respStatus = conf.getResponseStatus();
			values = new ContentValues(2);
			values.put(Telephony.Mms.RESPONSE_STATUS, respStatus);
			// A refusal's status is saved on the outbox row before any retry.
			if (respStatus != PduHeaders.RESPONSE_STATUS_OK) {
				SqliteWrapper.update(mContext, mContext.getContentResolver(), mSendReqURI, values, null, null);
				Log.e(TAG, "run: the MMSC refused the message, status=0x" + Integer.toHexString(respStatus));
				// Statuses numerically below the permanent-failure value count as transient and
				// are retried; at or above it, nothing more is tried.
				if (respStatus < PduHeaders.RESPONSE_STATUS_ERROR_PERMANENT_FAILURE) {
					RetryScheduler.scheduleRetry(mContext, mSendReqURI, mSimId);
				}
				return;
			}
			byte[] messageId = conf.getMessageId();
			if (messageId != null) {
				// The MMSC's message id is stored as a string, together with the OK status, in a
				// single update.
				values.put(Telephony.Mms.MESSAGE_ID, PduPersister.toIsoString(messageId));
			}
			SqliteWrapper.update(mContext, mContext.getContentResolver(), mSendReqURI, values, null, null);
			// move returns the row's new URI, which the finally block then reports.
			mSendReqURI = persister.move(mSendReqURI, Telephony.Mms.Sent.CONTENT_URI);
			mTransactionState.setState(TransactionState.SUCCESS);
		} catch (IOException e) {
			Log.e(TAG, "run: sending failed, e=" + e);
			RetryScheduler.scheduleRetry(mContext, mSendReqURI, mSimId);
		} catch (MmsException e) {
			Log.e(TAG, "run: " + e);
		} catch (RuntimeException e) {
			Log.e(TAG, "run: unexpected error", e);
		} finally {
			mTransactionState.setContentUri(mSendReqURI);
			finish();
		}
	}
}
