package com.galtedex.coshipdialer.callback;

import com.galtedex.coshipdialer.packet.PacketContactInfoChanged;

/**
 * The profile (text or photos) of a contact's account changed.
 */
interface IContactInfoCallback {
	void onContactInfoChanged(in PacketContactInfoChanged packetContactInfoChanged);
}
