package com.galtedex.coshipdialer.mms.transaction;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.HashSet;

/**
 * Remembers which threads of the phone's message store hold a draft, so the thread list need not
 * query for each row. Filled from the SMS and MMS draft boxes, then kept up to date by the
 * composer as it saves and drops drafts.
 */
public class DraftCache {
	private static final String TAG = "DraftCache";

	private static final String[] DRAFT_PROJECTION = new String[] { "thread_id" };

	private static DraftCache sInstance;

	private final Context mContext;
	private final HashSet<Long> mDraftSet = new HashSet<Long>(4);
	private boolean mSavingDraft;

	private DraftCache(Context context) {
		mContext = context;
		refresh();
	}

	public static void init(Context context) {
		synchronized (DraftCache.class) {
			if (sInstance == null) {
				sInstance = new DraftCache(context.getApplicationContext());
			}
		}
	}

	/**
	 * The cache of the running app; made on first use when the app has not readied it yet.
	 */
	public static DraftCache getInstance() {
		synchronized (DraftCache.class) {
			if (sInstance == null) {
				sInstance = new DraftCache(MmsModule.getContext());
			}
			return sInstance;
		}
	}

	/**
	 * Reloads the set of threads with a draft from the store, on a worker thread.
	 */
	public void refresh() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				rebuildCache();
			}
		}, "DraftCache.refresh").start();
	}

	private void rebuildCache() {
		HashSet<Long> threads = new HashSet<Long>();
		readDraftThreads(Telephony.Sms.Draft.CONTENT_URI, threads);
		readDraftThreads(Telephony.Mms.Draft.CONTENT_URI, threads);
		synchronized (mDraftSet) {
			mDraftSet.clear();
			mDraftSet.addAll(threads);
		}
		Log.d(TAG, "rebuildCache: threads with a draft=" + threads);
	}

	private void readDraftThreads(Uri uri, HashSet<Long> threads) {
		Cursor c = SqliteWrapper.query(mContext, mContext.getContentResolver(), uri, DRAFT_PROJECTION, null, null, null);
		if (c == null) {
			return;
		}
		try {
			while (c.moveToNext()) {
				long threadId = c.getLong(0);
				if (threadId > 0) {
					threads.add(threadId);
				}
			}
		} finally {
			c.close();
		}
	}

	public boolean hasDraft(long threadId) {
		synchronized (mDraftSet) {
			return mDraftSet.contains(threadId);
		}
	}

	public void setDraftState(long threadId, boolean hasDraft) {
		if (threadId <= 0) {
			return;
		}
		synchronized (mDraftSet) {
			if (hasDraft) {
				mDraftSet.add(threadId);
			} else {
				mDraftSet.remove(threadId);
			}
		}
	}

	/**
	 * Marks that a draft is being written, so a thread list reload at that moment may miss it.
	 */
	public synchronized void setSavingDraft(boolean savingDraft) {
		mSavingDraft = savingDraft;
	}

	public synchronized boolean getSavingDraft() {
		return mSavingDraft;
	}
}
