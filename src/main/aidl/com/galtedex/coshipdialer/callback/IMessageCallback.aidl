package com.galtedex.coshipdialer.callback;

import com.galtedex.coshipdialer.packet.PacketMessage;
import com.galtedex.coshipdialer.packet.PacketMessageState;

/**
 * A free message came in, or a sent one changed state.
 */
interface IMessageCallback {
	void onNewMessage(in PacketMessage packetMessage);
	void onMessageSendStateChanged(in PacketMessageState packetMessageState);
}
