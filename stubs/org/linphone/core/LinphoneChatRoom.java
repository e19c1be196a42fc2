// Stand-in for the linphone SIP engine, a device-level host that can't be had here: the chat
// with one peer, got from LinphoneCore.getOrCreateChatRoom. A sent message is reported to its
// listener at once, on the sender's thread: Delivered when the network is reachable,
// NotDelivered otherwise. Sent and received messages are kept in the history.
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

public final class LinphoneChatRoom {
    private final LinphoneCoreImpl core;
    private final LinphoneAddress peer;
    private final List<LinphoneChatMessage> history = new ArrayList<>();

    LinphoneChatRoom(LinphoneCoreImpl core, LinphoneAddress peer) {
        this.core = core;
        this.peer = peer;
    }

    public LinphoneAddress getPeerAddress() {
        return peer;
    }

    public LinphoneChatMessage createLinphoneChatMessage(String text) {
        return new LinphoneChatMessage(text, core.localIdentity());
    }

    public void sendMessage(LinphoneChatMessage message, LinphoneChatMessage.StateListener listener) {
        synchronized (this) {
            history.add(message);
        }
        LinphoneChatMessage.State result = core.isNetworkReachable()
                ? LinphoneChatMessage.State.Delivered
                : LinphoneChatMessage.State.NotDelivered;
        if (listener != null) {
            listener.onLinphoneChatMessageStateChanged(message, result);
        }
    }

    /** The messages sent and received in this room, oldest first. */
    public synchronized LinphoneChatMessage[] getHistory() {
        return history.toArray(new LinphoneChatMessage[0]);
    }

    synchronized void addReceived(LinphoneChatMessage message) {
        history.add(message);
    }
}
