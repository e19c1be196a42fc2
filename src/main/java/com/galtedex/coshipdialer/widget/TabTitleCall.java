package com.galtedex.coshipdialer.widget;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.CallLog;

/**
 * The dialer tab; its badge counts the missed calls not yet seen.
 */
public class TabTitleCall extends TabTitle {
	public TabTitleCall(Context context) {
		super(context);
	}

	@Override
	protected Uri[] getObservedUris() {
		return new Uri[] { CallLog.Calls.CONTENT_URI };
	}

	@Override
	protected int queryUnreadCount(ContentResolver resolver) {
		return count(resolver, CallLog.Calls.CONTENT_URI, CallLog.Calls.TYPE + "=? AND " + CallLog.Calls.NEW + "=1",
				new String[] { String.valueOf(CallLog.Calls.MISSED_TYPE) });
	}
}
