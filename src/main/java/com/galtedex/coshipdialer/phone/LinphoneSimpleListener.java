package com.galtedex.coshipdialer.phone;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneCore;

/**
 * The listeners given to LinphoneManager.addListener. A listener implements the nested
 * interfaces of the events it wants; LinphoneManager calls them on the main thread.
 */
public interface LinphoneSimpleListener {

	/** A call changed state. */
	public static interface LinphoneOnCallStateChangedListener extends LinphoneSimpleListener {
		void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message);
	}

	/** The media encryption of a call changed. */
	public static interface LinphoneOnCallEncryptionChangedListener extends LinphoneSimpleListener {
		void onCallEncryptionChanged(LinphoneCall call, boolean encrypted, String authenticationToken);
	}

	/** A chat message came in; id counts the messages received since the manager started. */
	public static interface LinphoneOnMessageReceivedListener extends LinphoneSimpleListener {
		void onMessageReceived(LinphoneAddress from, LinphoneChatMessage message, int id);
	}

	/** The registration of an account with the SIP server changed. */
	public static interface LinphoneOnRegistrationStateChangedListener extends LinphoneSimpleListener {
		void onRegistrationStateChanged(LinphoneCore.RegistrationState state);
	}
}
