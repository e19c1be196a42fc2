/*
 * Subclasses supply load(). request checks the cache, then either joins a pending load for the URI
 * or queues a new one. The single worker runs loads one at a time. The manager's own monitor
 * guards the cache and mPending guards the waiting futures. deliver, on the main thread, takes a
 * URI's whole list and calls each future's callback with the result or the error.
 */
package com.galtedex.coshipdialer.mms.transaction;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads items by URI on a worker thread, keeps the newest results in a bounded cache, and hands
 * results to their callbacks on the main thread. Asking again while a load runs adds a callback
 * to it instead of loading twice.
 */
public abstract class BackgroundLoaderManager<T> {
	private static final String TAG = "BackgroundLoaderManager";

	protected final Context mContext;
	private final Handler mCallbackHandler = new Handler(Looper.getMainLooper());
	/**
	 * A single daemon thread runs loads in request order and does not keep the process alive.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, BackgroundLoaderManager.this.getClass().getSimpleName());
			thread.setDaemon(true);
			return thread;
		}
	});
	/**
	 * Futures waiting on each URI; a key is present exactly while its load is queued or running.
	 */
	private final HashMap<Uri, ArrayList<LoadFuture>> mPending = new HashMap<Uri, ArrayList<LoadFuture>>();
	private final LinkedHashMap<Uri, T> mCache;

	BackgroundLoaderManager(Context context, final int cacheSize) {
		mContext = context;
		// Access order makes get refresh an entry. With cacheSize 2, after put A, put B, get A,
		// put C, B is evicted.
		mCache = new LinkedHashMap<Uri, T>(cacheSize, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<Uri, T> eldest) {
				return size() > cacheSize;
			}
		};
	}

	/** Does the load on the worker thread. */
	protected abstract T load(Uri uri) throws Exception;

	protected ItemLoadedFuture request(final Uri uri, final ItemLoadedFuture.ItemLoadedCallback<T> callback) {
		final LoadFuture future = new LoadFuture(callback);
		T cached;
		synchronized (this) {
			cached = mCache.get(uri);
		}
		// On a hit the callback runs at once on the caller's thread, with no error, and the future
		// is already done.
		if (cached != null) {
			future.setIsDone(true);
			if (callback != null) {
				callback.onItemLoaded(cached, null);
			}
			return future;
		}
		boolean running;
		synchronized (mPending) {
			ArrayList<LoadFuture> futures = mPending.get(uri);
			// When a load is already queued, this future only joins its list.
			running = futures != null;
			if (!running) {
				futures = new ArrayList<LoadFuture>();
				mPending.put(uri, futures);
			}
			futures.add(future);
		}
		if (!running) {
			mExecutor.execute(new Runnable() {
				@Override
				public void run() {
					T result = null;
					Throwable error = null;
					try {
						// Every Throwable is caught, so a failure reaches callbacks as a null
						// result plus the error.
						result = load(uri);
					} catch (Throwable t) {
						Log.e(TAG, "load of " + uri + " failed", t);
						error = t;
					}
					// Failures and null results are not cached, so the next request loads again.
					if (result != null) {
						synchronized (BackgroundLoaderManager.this) {
							mCache.put(uri, result);
						}
					}
					deliver(uri, result, error);
				}
			});
		}
		return future;
	}

	private void deliver(final Uri uri, final T result, final Throwable error) {
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				ArrayList<LoadFuture> futures;
				synchronized (mPending) {
					// Removing the list under the lock means a request arriving afterwards starts
					// a fresh load instead of joining a finished one.
					futures = mPending.remove(uri);
				}
				if (futures == null) {
					return;
				}
				for (LoadFuture future : futures) {
					future.setIsDone(true);
					if (future.mCallback != null) {
						future.mCallback.onItemLoaded(result, error);
					}
				}
			}
		});
	}

	private void cancelFuture(Uri uri, LoadFuture future) {
		synchronized (mPending) {
			ArrayList<LoadFuture> futures = mPending.get(uri);
			if (futures != null) {
				// Only the callback is dropped; the load still runs and caches its result.
				futures.remove(future);
			}
		}
	}

	/** Forgets the cached result of uri, so the next request loads it again. */
	protected void remove(Uri uri) {
		synchronized (this) {
			mCache.remove(uri);
		}
	}

	public synchronized void clear() {
		mCache.clear();
	}

	/**
	 * Pending loads are left alone; only cached results go.
	 */
	public void onLowMemory() {
		clear();
	}

	private class LoadFuture implements ItemLoadedFuture {
		private final ItemLoadedFuture.ItemLoadedCallback<T> mCallback;
		/**
		 * Written on the main thread or by the caller and readable from any thread, hence
		 * volatile.
		 */
		private volatile boolean mIsDone;

		LoadFuture(ItemLoadedFuture.ItemLoadedCallback<T> callback) {
			mCallback = callback;
		}

		@Override
		public boolean isDone() {
			return mIsDone;
		}

		@Override
		public void setIsDone(boolean done) {
			mIsDone = done;
		}

		@Override
		public void cancel(Uri uri) {
			cancelFuture(uri, this);
		}
	}
}
