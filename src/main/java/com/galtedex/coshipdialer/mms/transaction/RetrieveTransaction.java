/*
 * Each retrieval loads its stored notification once, in the constructor, and later downloads the
 * message on its own thread. The downloaded message is stored in the MMS inbox before the
 * notification row is deleted. Download progress is written to DownloadManager and the outcome to
 * mTransactionState. On every path, early returns and caught exceptions included, the finally
 * block records the current mUri and calls finish(). A network error is the only failure handed to
 * RetryScheduler, whose answer picks a transient or a permanent failure state.
 */
package com.galtedex.coshipdialer.mms.transaction;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.galtedex.coshipdialer.mms.SimId;
import com.galtedex.coshipdialer.mms.pdu.GenericPdu;
import com.galtedex.coshipdialer.mms.pdu.NotificationInd;
import com.galtedex.coshipdialer.mms.pdu.PduComposer;
import com.galtedex.coshipdialer.mms.pdu.PduHeaders;
import com.galtedex.coshipdialer.mms.pdu.PduParser;
import com.galtedex.coshipdialer.mms.pdu.PduPersister;

import java.io.IOException;

/**
 * Fetches a message whose notification is in the inbox (a retry, or a download the user asked
 * for): the retrieved message replaces the notification, and the MMSC gets an
 * M-Acknowledge.ind.
 */
public class RetrieveTransaction extends Transaction implements Runnable {
	private static final String TAG = "RetrieveTransaction";

	private final String mContentLocation;
	private final long mExpiry;
	private Uri mUri;

	/**
	 * Fails before any network work: a null uri throws IllegalArgumentException, and a stored PDU
	 * that is not a NotificationInd throws MmsException.
	 */
	public RetrieveTransaction(SimId simId, Context context, int serviceId, TransactionSettings settings, String uri)
			throws MmsException {
		super(simId, context, serviceId, settings);
		if (uri == null) {
			throw new IllegalArgumentException("no message to retrieve");
		}
		mUri = Uri.parse(uri);
		GenericPdu pdu = PduPersister.getPduPersister(context).load(mUri);
		if (!(pdu instanceof NotificationInd)) {
			throw new MmsException("Not a notification: " + uri);
		}
		NotificationInd ind = (NotificationInd) pdu;
		// The location bytes are decoded with the platform default charset.
		mContentLocation = new String(ind.getContentLocation());
		mExpiry = ind.getExpiry();
		// The content location doubles as this transaction's id.
		mId = mContentLocation;
	}

	@Override
	public int getType() {
		return RETRIEVE_TRANSACTION;
	}

	@Override
	public void process() {
		// Returns at once; run does all the work on a new thread.
		new Thread(this, "RetrieveTransaction").start();
	}

	@Override
	public void run() {
		DownloadManager downloadManager = DownloadManager.getInstance();
		try {
			// The expiry is in seconds and the clock in milliseconds, so it is scaled by 1000
			// first. For example, an expiry of 120 becomes 120000 ms, which is long past, so the
			// message is marked a permanent failure and is never fetched. An expiry of zero or
			// less skips the check.
			if (mExpiry > 0 && mExpiry * 1000L < System.currentTimeMillis()) {
				Log.w(TAG, "run: message expired at " + mExpiry);
				downloadManager.markState(mUri, DownloadManager.STATE_PERMANENT_FAILURE);
				return;
			}
			downloadManager.markState(mUri, DownloadManager.STATE_DOWNLOADING);
			byte[] resp = getPdu(mContentLocation);
			GenericPdu retrieveConf = new PduParser(resp).parse();
			// A missing or wrong-type answer is not retried.
			if (retrieveConf == null || retrieveConf.getMessageType() != PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF) {
				Log.e(TAG, "run: invalid M-RETRIEVE.CONF PDU");
				downloadManager.markState(mUri, DownloadManager.STATE_PERMANENT_FAILURE);
				return;
			}
			// Storing the message comes before deleting the notification, so a failed store
			// (MmsException) leaves the notification in place. Switching mUri afterwards makes the
			// finally block report the new message.
			Uri msgUri = PduPersister.getPduPersister(mContext).persist(retrieveConf, Telephony.Mms.Inbox.CONTENT_URI);
			SqliteWrapper.delete(mContext, mContext.getContentResolver(), mUri, null, null);
			mUri = msgUri;
			mTransactionState.setState(TransactionState.SUCCESS);
			// The acknowledgement goes out only after success is recorded, and its own failure
			// does not change that state.
			sendAcknowledgeInd(retrieveConf);
		} catch (IOException e) {
			Log.e(TAG, "run: download failed, e=" + e);
			// The retry queue row is looked up by the id in mUri.
			boolean retry = RetryScheduler.scheduleRetry(mContext, mUri, mSimId);
			downloadManager.markState(mUri, retry ? DownloadManager.STATE_TRANSIENT_FAILURE
					: DownloadManager.STATE_PERMANENT_FAILURE);
		} catch (MmsException e) {
			Log.e(TAG, "run: can't store the message, e=" + e);
			downloadManager.markState(mUri, DownloadManager.STATE_PERMANENT_FAILURE);
		} catch (RuntimeException e) {
			Log.e(TAG, "run: unexpected error", e);
			downloadManager.markState(mUri, DownloadManager.STATE_PERMANENT_FAILURE);
		} finally {
			mTransactionState.setContentUri(mUri);
			finish();
		}
	}

	/**
	 * A conf without a transaction id gets no acknowledgement.
	 */
	private void sendAcknowledgeInd(GenericPdu retrieveConf) {
		byte[] transactionId = retrieveConf.getTransactionId();
		if (transactionId == null) {
			return;
		}
		GenericPdu acknowledgeInd = new GenericPdu(PduHeaders.MESSAGE_TYPE_ACKNOWLEDGE_IND);
		acknowledgeInd.setTransactionId(transactionId);
		try {
			sendPdu(new PduComposer(mContext, acknowledgeInd).make());
		} catch (IOException e) {
			Log.e(TAG, "sendAcknowledgeInd failed, e=" + e);
		}
	}
}
