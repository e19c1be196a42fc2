/*
 * Runs MMS transactions (notification, retrieve, send and read-report) that are queued per SIM,
 * and brings up the MMS mobile data feature before processing them. Start intents are handed to a
 * worker HandlerThread. For each intent it either scans the persister's pending messages or builds
 * one transaction from the intent's extras, and queues each transaction in a chain keyed by SimId.
 * crossDial picks a SIM key and requests the MMS feature; once the link is up, either at once or
 * through the connectivity broadcast, one queued transaction is processed. Its state change
 * reaches update(), which broadcasts the result and pulls the next transaction for the same SIM.
 * mWorkingSimInfo holds the selected SIM and its dial status and is shared with the broadcast
 * receiver under its own lock; when the chain empties, the feature and wake lock are released and
 * the service stops itself after a short delay.
 */
package com.galtedex.coshipdialer.mms.transaction;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.mms.SimId;
import com.galtedex.coshipdialer.mms.pdu.GenericPdu;
import com.galtedex.coshipdialer.mms.pdu.NotificationInd;
import com.galtedex.coshipdialer.mms.pdu.PduParser;
import com.galtedex.coshipdialer.mms.pdu.PduPersister;

import java.io.IOException;

public class TransactionService extends Service implements Observer {
	private static final String TAG = "TransactionService";
	private static final boolean DEBUG = true;
	private static final int TOAST_MSG_QUEUED = 1;
	private static final int TOAST_DOWNLOAD_LATER = 2;
	private static final int TOAST_DATA_DISABLED = 3;
	private static final int TOAST_NONE = -1;
	private static final String FEATURE_ENABLE_MMS = "enableMMS";
	private ConnectivityManager mConnMgr;
	private PowerManager.WakeLock mWakeLock;
	private ConnectivityBroadcastReceiver mReceiver;

	/**
	 * Queue of pending transactions, each stored with its SimId as key; launchTransaction adds
	 * entries, processTransaction and processNextTransaction remove them, and crossDial reads the
	 * keys to choose which SIM to dial.
	 */
	private HorizontalAndOverlappedChain<TransactionInfo> mTransactionList = new HorizontalAndOverlappedChain<TransactionInfo>();

	/**
	 * IDLE means no MMS feature request is outstanding, DIALING that startUsingNetworkFeature was
	 * called and the connected broadcast is awaited, ACTIVTE that the MMS link is up and
	 * transactions may run.
	 */
	enum SimCardStatus {
		DIALING, ACTIVTE, IDLE;
	}

	class ConnectivityInfo {
		public SimId simId;
		public SimCardStatus status = SimCardStatus.IDLE;
	}

	/**
	 * The one SIM currently being dialed or served; its status gates crossDial, and it is locked
	 * whenever it is read or written from both the worker thread and the broadcast receiver.
	 */
	ConnectivityInfo mWorkingSimInfo = new ConnectivityInfo();
	private static final String SIM_ID_KEY = "simId";

	private static final int APN_EXTENSION_WAIT = 30 * 1000;
	/**
	 * Delay before EVENT_DIAL_MMS retries when the MMS network type is available; crossDial uses
	 * 10 seconds instead when it is not.
	 */
	private static final int TRANSACTION_DIAL_INTERVAL = 60 * 1000;

	private static final int EVENT_QUIT = 100;

	private static final int EVENT_SAFELY_QUIT = 101;
	private static final int EVENT_TRANSACTION_REQUEST = 1;
	private static final int EVENT_CONTINUE_MMS_CONNECTIVITY = 3;
	private static final int EVENT_HANDLE_NEXT_PENDING_TRANSACTION = 4;
	private static final int EVENT_NEW_INTENT = 5;
	private static final int EVENT_CONTINUE_MMS2_CONNECTIVITY = 6;
	private static final int EVENT_DIAL_MMS = 7;
	private static final int EVENT_PROCESS_TRANSACTION = 8;
	private static final int EVENT_LAUNCH_TRANSACTION = 9;

	private static final int NONE_NEXT_SIMID = -1;
	private static final int FIRST_PENDING_MESSAGE_SIMID = -2;

	/**
	 * Used to identify notification intents broadcasted by the TransactionService when a Transaction is completed.
	 */
	public static final String TRANSACTION_COMPLETED_ACTION = "android.intent.action.TRANSACTION_COMPLETED_ACTION";
	public static final String STATE = "state";
	public static final String STATE_URI = "uri";
	public static final String SCAN_PENDING_MESSAGE = "scan_pending_message";
	public static final String ACTION_ONALARM = "android.intent.action.ACTION_ONALARM";
	public static final String ACTION_ENABLE_AUTO_RETRIEVE = "android.intent.action.ACTION_ENABLE_AUTO_RETRIEVE";

	private static final String PS_MMS_CONCURRENT_BETWEEN_DUALSIM = "ro.cmd.PsMmsConcurrent";
	private ServiceHandler mServiceHandler;

	private Looper mServiceLooper;

	@Override
	public void onCreate() {
		if (DEBUG) {
			Log.v(TAG, "Creating TransactionService");
		}

		// All intent handling, dialing and transaction processing run on this thread's looper, off
		// the main thread.
		HandlerThread thread = new HandlerThread(TAG);
		thread.start();

		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);

		// Enabled before anything is queued; launchTransaction relies on addMember returning false
		// for a transaction equivalent to one already in the chain.
		mTransactionList.enableRedundancyDetect(true);

		mReceiver = new ConnectivityBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Receiving this action tears down the MMS link through endMms.
		filter.addAction("com.galtedex.coshipdialer.mms.PROGRESS_INTERRUPT");
		registerReceiver(mReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A new start removes a delayed stop posted by quitSafely, so the service stays alive for
		// the work this intent brings.
		cancelQuit();

		if (intent != null) {
			// The start id travels in arg1 so transactions and stopSelf calls can later refer to
			// this start request.
			Message msg = mServiceHandler.obtainMessage(EVENT_NEW_INTENT);
			msg.arg1 = startId;
			msg.obj = intent;
			mServiceHandler.sendMessage(msg);
		}
		// Not sticky, so the system does not restart the service with a null intent after a kill;
		// a null intent is ignored anyway.
		return Service.START_NOT_STICKY;
	}

	public void onNewIntent(Intent intent, int serviceId) {
		// mConnMgr is first set here, so crossDial and the receiver's use of it only happen after
		// at least one handled intent.
		mConnMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (DEBUG) {
			Log.v(TAG, "onNewIntent: serviceId: " + serviceId + ": " + intent.getExtras() + " intent=" + intent);
		}

		String action = intent.getAction();
		// Alarm, auto-retrieve and scan requests rebuild transactions from the persister's pending
		// table; any other intent carries one transaction in its extras.
		if (ACTION_ONALARM.equals(action) || ACTION_ENABLE_AUTO_RETRIEVE.equals(action)
				|| intent.hasExtra(SCAN_PENDING_MESSAGE)) {
			SimId simId = (SimId) intent.getSerializableExtra(SIM_ID_KEY);
			// Pending rows for this SIM due at the current time; a null or empty result schedules
			// the next retry alarm and stops the service only if nothing is queued or dialing.
			Cursor cursor = PduPersister.getPduPersister(this).getPendingMessages(simId, System.currentTimeMillis());
			if (cursor != null) {
				try {
					int count = cursor.getCount();

					if (DEBUG) {
						Log.v(TAG, "onNewIntent: cursor.count=" + count);
					}

					if (count == 0) {
						if (DEBUG) {
							Log.v(TAG, "onNewIntent: no pending messages. Stopping service.");
						}

						RetryScheduler.setRetryAlarm(simId, this);
						stopSelfIfIdle(simId, serviceId);
						return;
					}

					int columnIndexOfMsgId = cursor.getColumnIndexOrThrow("msg_id");
					// When the provider has no SIM id column the index stays -1 and every row is
					// treated as SIM1; otherwise the stored int is used as an ordinal into
					// SimId.values().
					int columnIndexOfSimId = Telephony.MmsSms.PendingMessages.SIM_ID == null ? -1 : cursor.getColumnIndexOrThrow(Telephony.MmsSms.PendingMessages.SIM_ID);
					int columnIndexOfMsgType = cursor.getColumnIndexOrThrow("msg_type");

					while (cursor.moveToNext()) {
						int msgType = cursor.getInt(columnIndexOfMsgType);
						int transactionType = getTransactionType(msgType);
						SimId msgSimId;
						if (Telephony.MmsSms.PendingMessages.SIM_ID == null) {
							msgSimId = SimId.SIM1;
						} else {
							msgSimId = SimId.values()[cursor.getInt(columnIndexOfSimId)];
						}

						Uri uri;
						switch (transactionType) {
						// Unknown message types map to -1 and the row is skipped.
						case -1:
							continue;
						case Transaction.RETRIEVE_TRANSACTION:
							// A pending retrieve is relaunched only when its error is transient (1
							// to 9), or when it has no error and auto-retrieve was just enabled;
							// for example err_type 0 under ACTION_ONALARM, or err_type 10, is
							// skipped, while err_type 3 is launched.
							int failureType = cursor.getInt(cursor.getColumnIndexOrThrow("err_type"));

							// 0 means no error
							if (!(failureType == 0 && ACTION_ENABLE_AUTO_RETRIEVE.equals(action)) && !isTransientFailure(failureType)) {
								continue;
							}
							uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, cursor.getLong(columnIndexOfMsgId));

							TransactionBundle args = new TransactionBundle(msgSimId, transactionType, uri.toString());
							launchTransaction(serviceId, args);
							break;
						default:
							uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, cursor.getLong(columnIndexOfMsgId));

							args = new TransactionBundle(msgSimId, transactionType, uri.toString());
							launchTransaction(serviceId, args);
							break;
						}
					}
				} finally {
					cursor.close();
				}
			} else {
				if (DEBUG) {
					Log.v(TAG, "onStart: no " + simId + " pending messages. Stopping service.");
				}
				RetryScheduler.setRetryAlarm(simId, this);
				stopSelfIfIdle(simId, serviceId);
			}
		} else {
			SimId simId = (SimId) intent.getSerializableExtra(SIM_ID_KEY);
			if (DEBUG) {
				Log.v(TAG, "onNewIntent: launch " + simId + " transaction...");
			}
			// The extras themselves carry the transaction type, SIM and URI or push data that
			// launchTransaction reads back through the bundle.
			TransactionBundle args = new TransactionBundle(intent.getExtras());
			launchTransaction(serviceId, args);
		}
	}

	/**
	 * stopSelf(startId) has no effect if a newer start request has arrived since; the service also
	 * stays up while the chain's vertical count is nonzero or the working SIM is not IDLE.
	 */
	private void stopSelfIfIdle(SimId simId, int startId) {
		if (mTransactionList.getVerticalCount() == 0 && mWorkingSimInfo.status == SimCardStatus.IDLE) {
			stopSelf(startId);
		}
	}

	/**
	 * The stop is posted to mHandler, and cancelQuit removes it if a new start command arrives
	 * within the delay.
	 */
	private void quitSafely() {
		// Stop the service after a 3 second delay.
		Message msg = mHandler.obtainMessage(EVENT_SAFELY_QUIT);
		mHandler.sendMessageDelayed(msg, 3000);
	}

	private void cancelQuit() {
		mHandler.removeMessages(EVENT_SAFELY_QUIT);
	}

	/**
	 * Example: 5 is transient, while 0 and 10 are not.
	 */
	private static boolean isTransientFailure(int type) {
		// Error types between "no error" (0) and the first permanent error type (10)
		return type < 10 && type > 0;
	}

	private int getTransactionType(int msgType) {
		switch (msgType) {
		case 130: // notification indication
			return Transaction.RETRIEVE_TRANSACTION;
		case 135: // read-rec indication
			return Transaction.READREC_TRANSACTION;
		case 128: // send request
			return Transaction.SEND_TRANSACTION;
		default:
			Log.w(TAG, "Unrecognized MESSAGE_TYPE: " + msgType);
			return -1;
		}
	}

	/**
	 * Builds the matching Transaction for a bundle, queues it under its SIM and, if it was
	 * accepted, starts or continues dialing. Any exception, including crossDial's IOException when
	 * the feature request fails, is logged here; the transaction stays queued and the delayed
	 * EVENT_DIAL_MMS retries the dial.
	 */
	private void launchTransaction(int serviceId, TransactionBundle txnBundle) {
		SimId simId = txnBundle.getSimId();
		try {
			TransactionSettings transactionSettings;

			// Use the bundle's connection settings if present.
			String mmsc = txnBundle.getMmscUrl();
			// A bundle with its own MMSC URL also supplies the proxy; otherwise settings are
			// loaded for the SIM from this context.
			if (mmsc != null) {
				transactionSettings = new TransactionSettings(simId, mmsc, txnBundle.getProxyAddress(), txnBundle.getProxyPort());
			} else {
				transactionSettings = new TransactionSettings(simId, this, null);
			}

			int transactionType = txnBundle.getTransactionType();

			Transaction transaction;

			// Create appropriate transaction
			switch (transactionType) {
			case Transaction.NOTIFICATION_TRANSACTION:
				String uri = txnBundle.getUri();
				// A notification arrives either as a stored URI or as raw push bytes that must
				// parse to a notification indication; anything else is dropped and nothing is
				// queued.
				if (uri != null) {
					transaction = new NotificationTransaction(simId, this, serviceId, transactionSettings, uri);
				} else {
					byte[] pushData = txnBundle.getPushData();
					PduParser parser = new PduParser(pushData);
					GenericPdu ind = parser.parse();

					// 130 is the notification indication message type
					if (ind != null && ind.getMessageType() == 130) {
						transaction = new NotificationTransaction(simId, this, serviceId, transactionSettings, (NotificationInd) ind);
					} else {
						Log.e(TAG, "Invalid PUSH data.");
						return;
					}
				}
				break;
			case Transaction.RETRIEVE_TRANSACTION:
				transaction = new RetrieveTransaction(simId, this, serviceId, transactionSettings, txnBundle.getUri());
				break;
			case Transaction.SEND_TRANSACTION:
				transaction = new SendTransaction(simId, this, serviceId, transactionSettings, txnBundle.getUri());
				break;
			case Transaction.READREC_TRANSACTION:
				transaction = new ReadRecTransaction(simId, this, serviceId, transactionSettings, txnBundle.getUri());
				break;
			default:
				Log.w(TAG, "Invalid transaction type: " + serviceId);
				return;
			}

			// Queue the transaction; an equivalent one already queued is
			// rejected and does not trigger a dial.
			if (transaction != null && mTransactionList.addMember(makeTransactionInfo(transaction, simId))) {
				crossDial();
			}
		} catch (Exception e) {
			Log.e(TAG, "launchTransaction fail!!");
			e.printStackTrace();
		}
	}

	private void onNetworkUnavailable(int serviceId, int transactionType) {
		if (DEBUG) {
			Log.v(TAG, "onNetworkUnavailable: sid=" + serviceId + ", type=" + transactionType);
		}

		int toastType = TOAST_NONE;
		if (transactionType == Transaction.RETRIEVE_TRANSACTION) {
			toastType = TOAST_DOWNLOAD_LATER;
		} else if (transactionType == Transaction.SEND_TRANSACTION) {
			toastType = TOAST_MSG_QUEUED;
		}
		if (toastType != TOAST_NONE) {
			mHandler.sendEmptyMessage(toastType);
		}
		stopSelf(serviceId);
	}

	@Override
	public void onDestroy() {
		// Releases the wake lock and receiver before asking the worker looper to quit; EVENT_QUIT
		// is handled after messages already queued ahead of it.
		releaseWakeLock();
		unregisterReceiver(mReceiver);
		mServiceHandler.sendEmptyMessage(EVENT_QUIT);
		if (DEBUG) {
			Log.v(TAG, "Destroying TransactionService");
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Runs on the looper of the thread that constructs the service, not the worker; it shows
	 * toasts for what values 1, 2, 4 and 5 and performs the delayed stop posted by quitSafely.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String str = null;
			switch (msg.what) {
			case 4:
				str = getString(R.string.mms_data_disabled);
				break;
			case TOAST_DOWNLOAD_LATER:
				str = getString(R.string.download_later);
				break;
			case TOAST_MSG_QUEUED:
				str = getString(R.string.message_queued);
				break;
			case 5:
				str = getString(R.string.mms_data_disabled_download_failed);
				break;
			// stopSelf() without an id stops the service regardless of newer start ids.
			case TransactionService.EVENT_SAFELY_QUIT:
				stopSelf();
				return;
			}
			if (str != null) {
				Toast.makeText(TransactionService.this, str, Toast.LENGTH_LONG).show();
			}
		}
	};

	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Names only some events for the debug log; others, such as EVENT_DIAL_MMS, are logged as
		 * unknown.
		 */
		private String decodeMessage(Message msg) {
			if (msg.what == EVENT_QUIT) {
				return "EVENT_QUIT";
			} else if (msg.what == EVENT_CONTINUE_MMS_CONNECTIVITY) {
				return "EVENT_CONTINUE_MMS_CONNECTIVITY";
			} else if (msg.what == EVENT_TRANSACTION_REQUEST) {
				return "EVENT_TRANSACTION_REQUEST";
			} else if (msg.what == EVENT_HANDLE_NEXT_PENDING_TRANSACTION) {
				return "EVENT_HANDLE_NEXT_PENDING_TRANSACTION";
			} else if (msg.what == EVENT_NEW_INTENT) {
				return "EVENT_NEW_INTENT";
			}
			return "unknown message.what";
		}

		private String decodeTransactionType(int transactionType) {
			if (transactionType == Transaction.NOTIFICATION_TRANSACTION) {
				return "NOTIFICATION_TRANSACTION";
			} else if (transactionType == Transaction.RETRIEVE_TRANSACTION) {
				return "RETRIEVE_TRANSACTION";
			} else if (transactionType == Transaction.SEND_TRANSACTION) {
				return "SEND_TRANSACTION";
			} else if (transactionType == Transaction.READREC_TRANSACTION) {
				return "READREC_TRANSACTION";
			}
			return "invalid transaction type";
		}

		@Override
		public void handleMessage(Message msg) {
			if (DEBUG) {
				Log.v(TAG, "Handling incoming message: " + msg + " = " + decodeMessage(msg));
			}

			switch (msg.what) {
			case EVENT_NEW_INTENT:
				// arg1 carries the start id set by onStartCommand.
				onNewIntent((Intent) msg.obj, msg.arg1);
				break;
			case EVENT_QUIT:
				// Quitting the looper ends the worker thread; messages still queued, including
				// delayed dials, are dropped.
				getLooper().quit();
				return;
			case EVENT_DIAL_MMS:
				try {
					// The dial timer fired, so resetting to IDLE lets crossDial pick a SIM and
					// request the feature again, whether the last attempt was still DIALING or had
					// failed. Example: a request that returned 1 but saw no connected broadcast
					// within 60 seconds is retried here.
					synchronized (mWorkingSimInfo) {
						mWorkingSimInfo.status = SimCardStatus.IDLE;
					}
					crossDial();
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			case EVENT_PROCESS_TRANSACTION:
				processTransaction();
			}
		}
	}

	private class ConnectivityBroadcastReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			// A receiver registered without a handler runs on the main thread, so the lock keeps
			// status changes from interleaving with crossDial or processNextTransaction on the
			// worker thread.
			synchronized (mWorkingSimInfo) {
				String action = intent.getAction();

				Log.w(TAG, "ConnectivityBroadcastReceiver.onReceive() action: " + action);

				if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

					boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

					NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
					Log.i(TAG, "networkInfo:" + networkInfo);

					// Only SIM1 is compared. With no working SIM the broadcast is ignored. Another
					// working SIM releases the MMS feature. A match that reports the MMS link
					// connected while dialing marks the link active, cancels the retry timer and
					// hands processing to the worker thread.
					SimId simId = SimId.SIM1;
					if (simId == null || mWorkingSimInfo.simId == null) {
					} else if (!mWorkingSimInfo.simId.equals(simId)) {
						mConnMgr.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, FEATURE_ENABLE_MMS);
					} else if (!noConnectivity && networkInfo != null
							&& networkInfo.getType() == ConnectivityManager.TYPE_MOBILE_MMS
							&& networkInfo.isConnected() && mWorkingSimInfo.status == SimCardStatus.DIALING) {
						mWorkingSimInfo.status = SimCardStatus.ACTIVTE;
						// Without this, the pending EVENT_DIAL_MMS would later reset the ACTIVTE
						// status to IDLE and dial again while a transaction runs.
						stopDial();
						mServiceHandler.sendEmptyMessage(EVENT_PROCESS_TRANSACTION);
					}
				} else if (action.equals("com.galtedex.coshipdialer.mms.PROGRESS_INTERRUPT")) {
					// Drops the MMS feature and wake lock and sets the working SIM IDLE; queued
					// transactions remain in the chain.
					endMms(mWorkingSimInfo.simId);
				}
			}
		}
	}

	/**
	 * Created lazily, once, and not reference counted, so one release undoes any number of acquire
	 * calls made by repeated dials.
	 */
	private synchronized void createWakeLock() {
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MMS Connectivity");
			mWakeLock.setReferenceCounted(false);
		}
	}

	private void acquireWakeLock() {
		mWakeLock.acquire();
	}

	private void releaseWakeLock() {
		// Does nothing before a lock exists or when it is not held, so endMms and onDestroy can
		// call it unconditionally.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}

	@Override
	public void update(Observable observable) {
		Transaction transaction = (Transaction) observable;
		int serviceId = transaction.getServiceId();
		SimId simId = transaction.getSimId();
		TransactionState state = transaction.getState();
		int result = state.getState();

		Intent intent = new Intent(TRANSACTION_COMPLETED_ACTION);
		intent.putExtra(STATE, result);

		switch (result) {
		case TransactionState.SUCCESS:
			// Only successful results carry the content URI.
			intent.putExtra(STATE_URI, state.getContentUri());

			switch (transaction.getType()) {
			case Transaction.NOTIFICATION_TRANSACTION:
			case Transaction.RETRIEVE_TRANSACTION:
				// A downloaded message refreshes the new-message indicator for its thread without
				// sounding and refreshes the download-failed notification.
				long threadId = MessagingNotification.getThreadId(this, (state.getContentUri()));
				MessagingNotification.blockingUpdateNewMessageIndicator(this, threadId, false /* don't notify */);
				MessagingNotification.updateDownloadFailedNotification(this);
				sendBroadcast(intent);
				break;
			case Transaction.SEND_TRANSACTION:
				// A successful send updates the rate controller and then falls through to the
				// plain broadcast.
				RateController.getInstance().update();
			default:
				sendBroadcast(intent);
				break;
			}
			break;
		// A failure only adds a debug log, then falls through to the same broadcast as any other
		// state.
		case TransactionState.FAILED:
			if (DEBUG) {
				Log.v(TAG, "Transaction failed: " + serviceId);
			}
		default:
			sendBroadcast(intent);
			break;
		}
		// Detached before moving on; processNextTransaction attaches the next one itself.
		transaction.detach(this);
		processNextTransaction(simId);
	}

	/**
	 * Queue entry pairing a transaction with its SIM key, set in makeTransactionInfo. equals
	 * compares only the bodies through isEquivalent and ignores Key, so the same request under two
	 * SIMs counts as equal.
	 */
	class TransactionInfo extends MemberModel {
		Transaction Body;

		public String toString() {
			return Body.toString();
		}

		@Override
		public boolean equals(Object object) {
			TransactionInfo info = (TransactionInfo) object;
			return Body.isEquivalent(info.Body);
		}
	}

	private TransactionInfo makeTransactionInfo(Transaction trans, SimId simId) {
		TransactionInfo info = new TransactionInfo();
		info.Key = simId;
		info.Body = trans;
		return info;
	}

	/**
	 * Called once the link is ACTIVTE, either directly from crossDial or through
	 * EVENT_PROCESS_TRANSACTION. It starts only one transaction for the working SIM; the rest
	 * follow one by one through update and processNextTransaction, and a missing entry is only
	 * logged.
	 */
	private void processTransaction() {
		TransactionInfo info;
		info = mTransactionList.getAndRemoveMember(mWorkingSimInfo.simId);
		if (info != null) {
			info.Body.attach(this);
			info.Body.process();
		} else {
			mTransactionList.viewChain();
		}
		if (info == null) {
			Log.e(TAG, "processTransaction");
		}
	}

	/**
	 * Acts only when IDLE; while DIALING or ACTIVTE it returns at once, so repeated launches do
	 * not start parallel dials.
	 */
	private void crossDial() throws IOException {
		Log.i(TAG, "crossDial = " + mWorkingSimInfo.status);
		synchronized (mWorkingSimInfo) {
			if (mWorkingSimInfo.status == SimCardStatus.IDLE) {
				// The chosen key becomes the working SIM that processTransaction and the receiver
				// match against.
				mWorkingSimInfo.simId = (SimId) mTransactionList.enumMemberKeyLoop();
				NetworkInfo info = mConnMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS);
				int iIntervalTime = TransactionService.TRANSACTION_DIAL_INTERVAL;
				// Without an available MMS network the status stays IDLE and the dial timer is set
				// to 10 seconds; otherwise the 60 second timer applies.
				if (info.isAvailable()) {
					// Set a wakelock for transaction
					createWakeLock();

					// For example, a return of 1 leaves the status DIALING, takes the wake lock
					// and waits for the connected broadcast, with EVENT_DIAL_MMS as the 60 second
					// fallback.
					int result = mConnMgr.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, FEATURE_ENABLE_MMS);
					mWorkingSimInfo.status = SimCardStatus.DIALING;
					switch (result) {
					case 0: // APN already active
						// Already connected: the transaction is processed right away and the
						// method returns before any dial timer is set.
						mWorkingSimInfo.status = SimCardStatus.ACTIVTE;
						processTransaction();
						acquireWakeLock();
						return;
					case 1: // APN request started
						acquireWakeLock();
						break;
					// Any other result schedules a redial and throws; the status stays DIALING
					// until EVENT_DIAL_MMS resets it to IDLE.
					default:
						mServiceHandler.removeMessages(EVENT_DIAL_MMS);
						mServiceHandler.sendEmptyMessageDelayed(EVENT_DIAL_MMS, iIntervalTime);
						throw new IOException("Cannot establish MMS connectivity");
					}

				} else {
					iIntervalTime = 10 * 1000;
				}
				// Replaces any earlier timer so that only one EVENT_DIAL_MMS is pending at a time.
				mServiceHandler.removeMessages(EVENT_DIAL_MMS);
				Message message = mServiceHandler.obtainMessage(EVENT_DIAL_MMS);
				mServiceHandler.sendMessageDelayed(message, iIntervalTime);
			}
		}
	}

	private void stopDial() {
		mServiceHandler.removeMessages(EVENT_DIAL_MMS);
	}


	/**
	 * Runs after each completed transaction. With nothing left for this SIM the link is torn down,
	 * then another SIM with work is dialed or the service stops after the delay. With more work
	 * for this SIM, the next transaction runs at once if the link is ACTIVTE; otherwise it is
	 * requeued and a dial is started.
	 */
	private void processNextTransaction(SimId simId) {
		synchronized (mWorkingSimInfo) {
			TransactionInfo info = mTransactionList.getAndRemoveMember(simId);
			if (info == null) {
				endMms(simId);
				// endMms has just set IDLE, so this crossDial can start a fresh dial for whichever
				// SIM the chain offers.
				if (mTransactionList.getVerticalCount() > 0) {
					try {
						crossDial();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					quitSafely();
				}
			} else {
				if (mWorkingSimInfo.status == SimCardStatus.ACTIVTE) {
					info.Body.attach(this);
					info.Body.process();
				} else {
					// Requeued before crossDial so that the dial has work to select.
					mTransactionList.addMember(info);
					try {
						crossDial();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		Log.i(TAG, "simId=" + simId + ",status=" + mWorkingSimInfo.status);
	}

	/**
	 * Sets IDLE before releasing the feature so that a later crossDial can dial again; the return
	 * value is the connectivity manager's result, which callers here ignore.
	 */
	private int endMms(SimId simId) {
		mWorkingSimInfo.status = SimCardStatus.IDLE;

		int ret = mConnMgr.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, FEATURE_ENABLE_MMS);
		releaseWakeLock();
		return ret;
	}
}
