package com.galtedex.coshipdialer.callback;

import com.galtedex.coshipdialer.packet.PacketAccountState;

/**
 * Account events from NetService: online state of a contact's account, own profile saved,
 * account list refreshed, all accounts offline, login state (a string resource id for the
 * status bar, 0 when there is nothing to show), a profile updated, remaining call time pushed.
 */
interface IAccountStateCallback {
	void onAccountStateChanged(in PacketAccountState packetAccountState);
	void onAccountInfoChanged(boolean bSuccess);
	void onRefreshAccount();
	void onOffline();
	void onLoginStateChanged(int nResId);
	void onAccountUpdateBaseInfo(long lContactId, long lAccountId, String strPhoneNumber);
	void onPushAvailTime(int nAvailTime);
}
