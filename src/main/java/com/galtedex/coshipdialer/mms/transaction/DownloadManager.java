package com.galtedex.coshipdialer.mms.transaction;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

/**
 * The download state of each MMS known only by its notification: not started, downloading, or
 * failed for now or for good. The state is kept with the message (its "st" column) and in memory
 * for the rows that have no such column.
 */
public class DownloadManager {
	private static final String TAG = "DownloadManager";

	public static final int STATE_UNKNOWN = 0x00;
	public static final int STATE_UNSTARTED = 0x80;
	public static final int STATE_DOWNLOADING = 0x81;
	public static final int STATE_TRANSIENT_FAILURE = 0x82;
	public static final int STATE_PERMANENT_FAILURE = 0x87;

	private static DownloadManager sInstance;

	private final Context mContext;
	private final HashMap<Uri, Integer> mStates = new HashMap<Uri, Integer>();

	private DownloadManager(Context context) {
		mContext = context;
	}

	public static void init(Context context) {
		synchronized (DownloadManager.class) {
			if (sInstance == null) {
				sInstance = new DownloadManager(context.getApplicationContext());
			}
		}
	}

	public static DownloadManager getInstance() {
		synchronized (DownloadManager.class) {
			if (sInstance == null) {
				sInstance = new DownloadManager(MmsModule.getContext());
			}
			return sInstance;
		}
	}

	/** Messages are fetched as soon as their notification arrives. */
	public boolean isAuto() {
		return true;
	}

	public void markState(Uri uri, int state) {
		if (uri == null) {
			return;
		}
		Log.v(TAG, "markState: " + uri + " -> 0x" + Integer.toHexString(state));
		synchronized (mStates) {
			mStates.put(uri, state);
		}
		ContentValues values = new ContentValues(1);
		values.put(Telephony.Mms.STATUS, state);
		SqliteWrapper.update(mContext, mContext.getContentResolver(), uri, values, null, null);
	}

	/** STATE_UNKNOWN when nothing was marked for the message. */
	public int getState(Uri uri) {
		synchronized (mStates) {
			Integer state = mStates.get(uri);
			return state == null ? STATE_UNKNOWN : state;
		}
	}
}
