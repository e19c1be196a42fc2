package com.galtedex.coshipdialer.widget;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.galtedex.coshipdialer.mms.transaction.NetmsgDB;
import com.galtedex.coshipdialer.mms.transaction.NetmsgDBProvider;

/**
 * The contacts tab; its badge counts the server notices not yet read, which the contacts page
 * shows and then marks read.
 */
public class TabTitleContact extends TabTitle {
	public TabTitleContact(Context context) {
		super(context);
	}

	@Override
	protected Uri[] getObservedUris() {
		return new Uri[] { NetmsgDBProvider.NETMSG_NOTI_URI };
	}

	@Override
	protected int queryUnreadCount(ContentResolver resolver) {
		return count(resolver, NetmsgDBProvider.NETMSG_NOTI_URI, NetmsgDB.NOTI_READ + "=?", new String[] { "0" });
	}
}
