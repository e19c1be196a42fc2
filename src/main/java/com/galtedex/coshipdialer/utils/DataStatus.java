package com.galtedex.coshipdialer.utils;

import android.database.Cursor;
import android.provider.ContactsContract.StatusUpdates;

/**
 * The presence and latest status message of one contact data row (e.g. an IM address), read from
 * a contact data cursor that carries the StatusUpdates columns.
 */
public class DataStatus {
	private int mPresence = -1;
	private String mStatus;
	private long mTimestamp = -1;

	public DataStatus(Cursor cursor) {
		possibleUpdate(cursor);
	}

	/**
	 * Takes the cursor row's presence when it is higher than the one held, and its status message
	 * when that is newer.
	 */
	public void possibleUpdate(Cursor cursor) {
		int presenceColumn = cursor.getColumnIndex(StatusUpdates.PRESENCE);
		if (presenceColumn >= 0 && !cursor.isNull(presenceColumn)) {
			mPresence = Math.max(mPresence, cursor.getInt(presenceColumn));
		}
		int statusColumn = cursor.getColumnIndex(StatusUpdates.STATUS);
		int timestampColumn = cursor.getColumnIndex(StatusUpdates.STATUS_TIMESTAMP);
		if (statusColumn < 0 || cursor.isNull(statusColumn)) {
			return;
		}
		long timestamp = timestampColumn >= 0 && !cursor.isNull(timestampColumn) ? cursor.getLong(timestampColumn) : 0;
		if (mStatus == null || timestamp > mTimestamp) {
			mStatus = cursor.getString(statusColumn);
			mTimestamp = timestamp;
		}
	}

	/** One of the StatusUpdates presence values (OFFLINE .. AVAILABLE), or -1 when unknown. */
	public int getPresence() {
		return mPresence;
	}

	public String getStatus() {
		return mStatus;
	}

	public long getTimestamp() {
		return mTimestamp;
	}
}
