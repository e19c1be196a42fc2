package com.gallavio.android;

import android.util.Log;

import com.gallavio.syncml.protocol.DevInf;
import com.gallavio.syncml.spds.SyncListener;
import com.gallavio.syncml.spds.SyncReport;

/**
 * Handle synchronization of data
 * 
 * 
 */

public class UISyncSourceUpdata implements SyncListener {

	/**
	 * Every callback in this listener only writes a log line at error level. Nothing is stored,
	 * counted or passed on.
	 */
	String TAG_LOG = UISyncSourceUpdata.class.getSimpleName();
	/*
	 * (non-Javadoc) @see
	 * com.gallavio.syncml.spds.SyncListener#startSession()
	 */
	public void startSession() {

		Log.e(TAG_LOG, "...startSession...");
	}

	/*
	 * (non-Javadoc) @see
	 * com.gallavio.syncml.spds.SyncListener#endSession(com.gallavio.syncml
	 * .spds.SyncReport)
	 */
	public void endSession(SyncReport report) {

		// The report is logged through string concatenation, so a null report logs as "null".
		Log.e(TAG_LOG, "...endSession.. report:" + report);
	}

	/*
	 * (non-Javadoc) @see
	 * com.gallavio.syncml.spds.SyncListener#startConnecting()
	 */
	public void startConnecting() {

		Log.e(TAG_LOG, "...startConnecting.. ");
	}

	/*
	 * (non-Javadoc) @see
	 * com.gallavio.syncml.spds.SyncListener#endConnecting(int)
	 */
	public void endConnecting(int result) {
		// The result code is not logged, only that connecting ended.
		Log.e(TAG_LOG, "...endConnecting.. ");
	}

	/*
	 * (non-Javadoc) @see
	 * com.gallavio.syncml.spds.SyncListener#syncStarted(int)
	 */
	public void syncStarted(int alertCode) {
		Log.e(TAG_LOG, "...syncStarted.. ");
	}

	/*
	 * (non-Javadoc) @see com.gallavio.syncml.spds.SyncListener#endSyncing()
	 */
	public void endSyncing() {
		Log.e(TAG_LOG, "...endSyncing.. ");
	}

	/*
	 * (non-Javadoc) @see com.gallavio.syncml.spds.SyncListener#startMapping()
	 */
	public void startMapping() {
		Log.e(TAG_LOG, "...startMapping.. ");
	}

	/*
	 * (non-Javadoc) @see com.gallavio.syncml.spds.SyncListener#endMapping()
	 */
	public void endMapping() {
		Log.e(TAG_LOG, "...endMapping.. ");
	}

	/*
	 * (non-Javadoc) @see
	 * com.gallavio.syncml.spds.SyncListener#startReceiving(int)
	 */
	public void startReceiving(int numChanges) {
		// numChanges is not logged, so the log does not show how many changes were announced.
		Log.e(TAG_LOG, "...startReceiving.. ");
	}

	/*
	 * (non-Javadoc) @see
	 * com.gallavio.syncml.spds.SyncListener#endReceiving()
	 */
	public void endReceiving() {
		Log.e(TAG_LOG, "...endReceiving.. ");
	}

	/*
	 * (non-Javadoc) @see
	 * com.gallavio.syncml.spds.SyncListener#itemReceived(java.lang.Object)
	 */
	public void itemReceived(Object item) {
		Log.e(TAG_LOG, "...itemReceived.. ");
	}

	/*
	 * (non-Javadoc) @see
	 * com.gallavio.syncml.spds.SyncListener#itemDeleted(java.lang.Object)
	 */
	public void itemDeleted(Object item) {
		Log.e(TAG_LOG, "...itemDeleted.. ");
	}

	/*
	 * (non-Javadoc) @see
	 * com.gallavio.syncml.spds.SyncListener#itemUpdated(java.lang.Object,
	 * java.lang.Object)
	 */
	public void itemUpdated(Object oldItem, Object newItem) {
		// Both itemUpdated overloads log the same text, so the log cannot tell them apart.
		Log.e(TAG_LOG, "...itemUpdated.. ");
	}

	/*
	 * (non-Javadoc) @see
	 * com.gallavio.syncml.spds.SyncListener#itemUpdated(java.lang.Object)
	 */
	public void itemUpdated(Object item) {
		Log.e(TAG_LOG, "...itemUpdated.. ");
	}

	/*
	 * (non-Javadoc) @see
	 * com.gallavio.syncml.spds.SyncListener#dataReceived(java.lang.String,
	 * int)
	 */
	public void dataReceived(String data, int size) {
		// Neither the data nor its size is logged.
		Log.e(TAG_LOG, "...dataReceived.. ");
	}

	/*
	 * (non-Javadoc) @see
	 * com.gallavio.syncml.spds.SyncListener#startSending(int, int, int)
	 */
	public void startSending(int numNewItems, int numUpdatedItems,
			int numDeletedItems) {
		// The new, updated and deleted counts are not logged.
		Log.e(TAG_LOG, "...startSending.. ");
	}

	/*
	 * (non-Javadoc) @see
	 * com.gallavio.syncml.spds.SyncListener#itemAddSendingStarted( java.lang.String,
	 * java.lang.String, int)
	 */
	public void itemAddSendingStarted(String itemKey, String parentKey, int itemSize) {
		// For the add and replace sending callbacks, item key, parent key and sizes are not
		// logged, so chunk progress cannot be followed from the log.
		Log.e(TAG_LOG, "...itemAddSendingStarted.. ");
	}

	/*
	 * (non-Javadoc) @see
	 * com.gallavio.syncml.spds.SyncListener#itemAddSendingEnded( java.lang.String,
	 * java.lang.String, int)
	 */
	public void itemAddSendingEnded(String itemKey, String parentKey, int totalSize) {
		Log.e(TAG_LOG, "...itemAddSendingEnded.. ");
	}

	/*
	 * (non-Javadoc) @see com.gallavio.syncml.spds.SyncListener#itemAddChunkSent(
	 * java.lang.String, java.lang.String, int)
	 */
	public void itemAddChunkSent(String itemKey, String parentKey, int sentSize) {
		Log.e(TAG_LOG, "...itemAddChunkSent.. ");
	}

	/*
	 * (non-Javadoc) @see
	 * com.gallavio.syncml.spds.SyncListener#itemReplaceSendingStarted( java.lang.String,
	 * java.lang.String, int)
	 */
	public void itemReplaceSendingStarted(String itemKey, String parentKey,
			int itemSize) {
		Log.e(TAG_LOG, "...itemReplaceSendingStarted.. ");
	}

	/*
	 * (non-Javadoc) @see
	 * com.gallavio.syncml.spds.SyncListener#itemReplaceSendingEnded( java.lang.String,
	 * java.lang.String, int)
	 */
	public void itemReplaceSendingEnded(String itemKey, String parentKey,
			int totalSize) {
		Log.e(TAG_LOG, "...itemReplaceSendingEnded.. ");
	}

	/*
	 * (non-Javadoc) @see
	 * com.gallavio.syncml.spds.SyncListener#itemReplaceChunkSent( java.lang.String,
	 * java.lang.String, int)
	 */
	public void itemReplaceChunkSent(String itemKey, String parentKey,
			int sentSize) {
		Log.e(TAG_LOG, "...itemReplaceChunkSent.. ");
	}

	/*
	 * (non-Javadoc) @see
	 * com.gallavio.syncml.spds.SyncListener#itemDeleteSent(java.lang.Object)
	 */
	public void itemDeleteSent(Object item) {
		Log.e(TAG_LOG, "...itemDeleteSent.. ");
	}

	/*
	 * (non-Javadoc) @see com.gallavio.syncml.spds.SyncListener#endSending()
	 */
	public void endSending() {
		Log.e(TAG_LOG, "...endSending.. ");
	}

	/**
	 * Unlike the other callbacks, this one logs nothing and always returns false, whatever the
	 * alert code or device info.
	 */
	public boolean startSyncing(int alertCode, DevInf devInf) {
		return false;
	}
	
}
