package com.galtedex.coshipdialer.mms.transaction;

import android.net.Uri;

/**
 * A load started in the background (a message's PDU, a picture's thumbnail) that can be asked
 * whether it is done, or called off.
 */
public interface ItemLoadedFuture {
	boolean isDone();

	void setIsDone(boolean done);

	/** Calls the load off: its callback is not called any more. */
	void cancel(Uri uri);

	/**
	 * Gets the result of a background load on the main thread; exception is set when it failed.
	 */
	interface ItemLoadedCallback<T> {
		void onItemLoaded(T result, Throwable exception);
	}
}
