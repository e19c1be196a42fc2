package com.galtedex.coshipdialer.callback;

import com.galtedex.coshipdialer.packet.PacketLoginState;

/**
 * A login attempt finished or the account was kicked.
 */
interface ILoginStateCallback {
	boolean onLoginChanged(in PacketLoginState packetLoginState);
}
