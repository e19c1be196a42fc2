package com.galtedex.coshipdialer.widget;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.galtedex.coshipdialer.mms.db.QThread;
import com.galtedex.coshipdialer.mms.free.MmsFrame;
import com.galtedex.coshipdialer.mms.transaction.NetmsgDB;

/**
 * The messages tab; its badge counts what the messages page shows unread: free conversations and
 * service accounts with unread messages.
 */
public class TabTitleMms extends TabTitle {
	public TabTitleMms(Context context) {
		super(context);
	}

	@Override
	protected Uri[] getObservedUris() {
		return new Uri[] { QThread.CONTENT_URI, NetmsgDB.NETMSG_ACCOUNT_URI };
	}

	@Override
	protected int queryUnreadCount(ContentResolver resolver) {
		return count(resolver, MmsFrame.MESS_CONVERSATION_URI, QThread.read + "=?", new String[] { "0" })
				+ count(resolver, NetmsgDB.NETMSG_ACCOUNT_URI, NetmsgDB.ACCOUNT_MSG_READ + "=?", new String[] { "0" });
	}
}
