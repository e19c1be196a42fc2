/*
 * Keeps a transaction's state, which starts as INITIALIZED, and its content Uri behind
 * synchronized accessors, so a worker thread's writes are seen by observers reading from other
 * threads.
 */
package com.galtedex.coshipdialer.mms.transaction;

import android.net.Uri;

/**
 * Where a transaction stands, and the stored message it produced or worked on.
 */
public class TransactionState {
	public static final int SUCCESS = 0;
	public static final int FAILED = 1;
	public static final int INITIALIZED = 2;

	private Uri mContentUri;
	private int mState;

	public TransactionState() {
		mState = INITIALIZED;
		mContentUri = null;
	}

	public synchronized int getState() {
		return mState;
	}

	/**
	 * Accepts only 0 to 2, the three constants above, so 3 or -1 throws; being package-private, it
	 * can be called only from this package.
	 */
	synchronized void setState(int state) {
		if (state < SUCCESS || state > INITIALIZED) {
			throw new IllegalArgumentException("Bad state: " + state);
		}
		mState = state;
	}

	public synchronized Uri getContentUri() {
		return mContentUri;
	}

	synchronized void setContentUri(Uri uri) {
		mContentUri = uri;
	}
}
