/*
 * Drives one MMS download on its own thread. The constructors fix the notification's URI, content
 * location and transaction id. process() starts run(), which checks the auto-download switch and
 * the expiry, fetches the message, puts it in place of the notification and sends the MMSC a
 * status. DownloadManager is told the state at each step, and on every path finish() runs after
 * the content URI is set.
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
 * Handles an M-Notification.ind from the MMSC: the notification is kept in the inbox, the
 * message is fetched from its content location and stored in its place, and the MMSC gets an
 * M-NotifyResp.ind saying whether it was retrieved.
 */
public class NotificationTransaction extends Transaction implements Runnable {
	private static final String TAG = "NotificationTransaction";

	private final NotificationInd mNotificationInd;
	private final String mContentLocation;
	private Uri mUri;

	/**
	 * For a notification already in the store.
	 */
	public NotificationTransaction(SimId simId, Context context, int serviceId, TransactionSettings settings,
			String uriString) throws MmsException {
		super(simId, context, serviceId, settings);
		mUri = Uri.parse(uriString);
		// Only a stored notification is accepted; any other PDU makes the constructor throw, so
		// the final fields are never left unset.
		GenericPdu pdu = PduPersister.getPduPersister(context).load(mUri);
		if (!(pdu instanceof NotificationInd)) {
			throw new MmsException("Not a notification: " + uriString);
		}
		mNotificationInd = (NotificationInd) pdu;
		mContentLocation = new String(mNotificationInd.getContentLocation());
		mId = new String(mNotificationInd.getTransactionId());
	}

	/**
	 * For a notification just pushed; it is stored into the inbox first.
	 */
	public NotificationTransaction(SimId simId, Context context, int serviceId, TransactionSettings settings,
			NotificationInd ind) throws MmsException {
		super(simId, context, serviceId, settings);
		mNotificationInd = ind;
		mContentLocation = new String(ind.getContentLocation());
		mId = new String(ind.getTransactionId());
		// Storing the notification first gives it a URI, which run() uses to mark download states
		// and later swaps for the retrieved message's URI.
		mUri = PduPersister.getPduPersister(context).persist(ind, Telephony.Mms.Inbox.CONTENT_URI);
	}

	@Override
	public int getType() {
		return NOTIFICATION_TRANSACTION;
	}

	@Override
	public void process() {
		new Thread(this, "NotificationTransaction").start();
	}

	@Override
	public void run() {
		DownloadManager downloadManager = DownloadManager.getInstance();
		PduPersister persister = PduPersister.getPduPersister(mContext);
		// DEFERRED stays the status when downloading is manual or the fetch yields no data, and
		// that value is what leads to the retry branch below.
		int status = PduHeaders.STATUS_DEFERRED;
		try {
			// With manual download the notification stays marked unstarted and the MMSC hears
			// DEFERRED, yet the transaction still ends as a success.
			if (!downloadManager.isAuto()) {
				downloadManager.markState(mUri, DownloadManager.STATE_UNSTARTED);
				sendNotifyRespInd(status);
				mTransactionState.setState(TransactionState.SUCCESS);
				return;
			}
			long expiry = mNotificationInd.getExpiry();
			// The expiry is in seconds, hence the factor of 1000: an expiry of 5000 is compared as
			// 5000000 ms. An expiry of zero or less counts as none.
			if (expiry > 0 && expiry * 1000L < System.currentTimeMillis()) {
				Log.w(TAG, "run: message expired at " + expiry);
				downloadManager.markState(mUri, DownloadManager.STATE_PERMANENT_FAILURE);
				sendNotifyRespInd(PduHeaders.STATUS_EXPIRED);
				return;
			}
			downloadManager.markState(mUri, DownloadManager.STATE_DOWNLOADING);
			byte[] retrieveConfData = null;
			try {
				// An IOException leaves the data null, so the status stays DEFERRED and a retry is
				// scheduled below.
				retrieveConfData = getPdu(mContentLocation);
			} catch (IOException e) {
				Log.e(TAG, "run: download failed, e=" + e);
			}
			if (retrieveConfData != null) {
				GenericPdu pdu = new PduParser(retrieveConfData).parse();
				if (pdu == null || pdu.getMessageType() != PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF) {
					Log.e(TAG, "run: invalid M-RETRIEVE.CONF PDU");
					status = PduHeaders.STATUS_UNRECOGNIZED;
				} else {
					// Persisting before deleting means that a failed persist throws MmsException
					// while the notification is still in the inbox.
					Uri uri = persister.persist(pdu, Telephony.Mms.Inbox.CONTENT_URI);
					// the message takes the notification's place
					SqliteWrapper.delete(mContext, mContext.getContentResolver(), mUri, null, null);
					mUri = uri;
					status = PduHeaders.STATUS_RETRIEVED;
				}
			}
			if (status == PduHeaders.STATUS_RETRIEVED) {
				mTransactionState.setState(TransactionState.SUCCESS);
			} else if (status == PduHeaders.STATUS_DEFERRED) {
				// scheduleRetry decides whether another attempt is planned; false turns the
				// deferral into a permanent failure.
				boolean retry = RetryScheduler.scheduleRetry(mContext, mUri, mSimId);
				downloadManager.markState(mUri, retry ? DownloadManager.STATE_TRANSIENT_FAILURE
						: DownloadManager.STATE_PERMANENT_FAILURE);
			} else {
				downloadManager.markState(mUri, DownloadManager.STATE_PERMANENT_FAILURE);
			}
			// Reached for RETRIEVED, DEFERRED and UNRECOGNIZED alike. The catch blocks below mark
			// a failure but send no response.
			sendNotifyRespInd(status);
		} catch (MmsException e) {
			Log.e(TAG, "run: can't store the message, e=" + e);
			downloadManager.markState(mUri, DownloadManager.STATE_PERMANENT_FAILURE);
		} catch (RuntimeException e) {
			Log.e(TAG, "run: unexpected error", e);
			downloadManager.markState(mUri, DownloadManager.STATE_PERMANENT_FAILURE);
		} finally {
			// After a successful retrieval mUri points at the stored message, otherwise still at
			// the notification.
			mTransactionState.setContentUri(mUri);
			finish();
		}
	}

	private void sendNotifyRespInd(int status) {
		GenericPdu notifyRespInd = new GenericPdu(PduHeaders.MESSAGE_TYPE_NOTIFYRESP_IND);
		notifyRespInd.setTransactionId(mNotificationInd.getTransactionId());
		notifyRespInd.setStatus(status);
		try {
			sendPdu(new PduComposer(mContext, notifyRespInd).make());
		} catch (IOException e) {
			Log.e(TAG, "sendNotifyRespInd failed, e=" + e);
		}
	}
}
