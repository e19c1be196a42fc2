package com.galtedex.coshipdialer.mms.transaction;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * Keeps the MMS send rate in bounds: every sent MMS is recorded with its time, and more than
 * RATE_LIMIT sends within an hour counts as surpassing the limit.
 */
public class RateController {
	private static final String TAG = "RateController";

	private static final int RATE_LIMIT = 100;
	private static final long ONE_HOUR = 1000L * 60 * 60;

	private static RateController sInstance;

	private final Context mContext;

	private RateController(Context context) {
		mContext = context;
	}

	public static void init(Context context) {
		synchronized (RateController.class) {
			if (sInstance == null) {
				sInstance = new RateController(context.getApplicationContext());
			}
		}
	}

	public static RateController getInstance() {
		synchronized (RateController.class) {
			if (sInstance == null) {
				sInstance = new RateController(MmsModule.getContext());
			}
			return sInstance;
		}
	}

	/** Records one sent message, now. */
	public void update() {
		ContentValues values = new ContentValues(1);
		values.put(Telephony.Mms.Rate.SENT_TIME, System.currentTimeMillis());
		SqliteWrapper.insert(mContext, mContext.getContentResolver(), Telephony.Mms.Rate.CONTENT_URI, values);
	}

	public boolean isLimitSurpassed() {
		long oneHourAgo = System.currentTimeMillis() - ONE_HOUR;
		Cursor c = SqliteWrapper.query(mContext, mContext.getContentResolver(), Telephony.Mms.Rate.CONTENT_URI,
				new String[] { "COUNT(*) AS rate" }, Telephony.Mms.Rate.SENT_TIME + ">?",
				new String[] { String.valueOf(oneHourAgo) }, null);
		if (c == null) {
			return false;
		}
		try {
			return c.moveToFirst() && c.getInt(0) >= RATE_LIMIT;
		} finally {
			c.close();
		}
	}
}
