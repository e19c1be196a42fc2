/*
 * Sends one read report on its own thread. The constructor keeps the report's URI, which also
 * serves as the transaction id. run() loads the report, stamps it with the current time, sends it
 * and moves it to the sent box. Success is set only after the move, and finish() runs on every
 * path.
 */
package com.galtedex.coshipdialer.mms.transaction;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.galtedex.coshipdialer.mms.SimId;
import com.galtedex.coshipdialer.mms.pdu.GenericPdu;
import com.galtedex.coshipdialer.mms.pdu.PduComposer;
import com.galtedex.coshipdialer.mms.pdu.PduHeaders;
import com.galtedex.coshipdialer.mms.pdu.PduPersister;

import java.io.IOException;

/**
 * Sends a read report (M-Read-Rec.ind) from the MMS outbox to the MMSC and moves it to the sent
 * box. The MMSC does not answer it.
 */
public class ReadRecTransaction extends Transaction implements Runnable {
	private static final String TAG = "ReadRecTransaction";

	private Uri mReadReportURI;

	public ReadRecTransaction(SimId simId, Context context, int serviceId, TransactionSettings settings, String uri) {
		super(simId, context, serviceId, settings);
		if (uri == null) {
			throw new IllegalArgumentException("no read report to send");
		}
		mReadReportURI = Uri.parse(uri);
		mId = uri;
	}

	@Override
	public int getType() {
		return READREC_TRANSACTION;
	}

	@Override
	public void process() {
		new Thread(this, "ReadRecTransaction").start();
	}

	@Override
	public void run() {
		try {
			PduPersister persister = PduPersister.getPduPersister(mContext);
			GenericPdu readRecInd = persister.load(mReadReportURI);
			// A PDU of another type ends the run without success, but finally still calls
			// finish().
			if (readRecInd.getMessageType() != PduHeaders.MESSAGE_TYPE_READ_REC_IND) {
				Log.e(TAG, "run: " + mReadReportURI + " is no M-Read-Rec.ind");
				return;
			}
			// The date is set in whole seconds, e.g. 90500 ms gives 90.
			readRecInd.setDate(System.currentTimeMillis() / 1000L);
			sendPdu(new PduComposer(mContext, readRecInd).make());
			// The move happens only after sending, so a report whose send failed stays in the
			// outbox under its old URI.
			mReadReportURI = persister.move(mReadReportURI, Telephony.Mms.Sent.CONTENT_URI);
			mTransactionState.setState(TransactionState.SUCCESS);
		} catch (IOException e) {
			Log.e(TAG, "run: sending failed, e=" + e);
		} catch (MmsException e) {
			Log.e(TAG, "run: " + e);
		} catch (RuntimeException e) {
			Log.e(TAG, "run: unexpected error", e);
		} finally {
			mTransactionState.setContentUri(mReadReportURI);
			finish();
		}
	}
}
