// Stand-in for the linphone SIP engine, a device-level host that can't be had here: a text
// message in a chat room, with custom headers kept and read back. Sending is done by
// LinphoneChatRoom.sendMessage, which reports the outcome to a StateListener.
package org.linphone.core;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LinphoneChatMessage {
    public enum State {
        Idle,
        InProgress,
        Delivered,
        NotDelivered
    }

    public interface StateListener {
        void onLinphoneChatMessageStateChanged(LinphoneChatMessage msg, State state);
    }

    private final String text;
    private final LinphoneAddress from;
    private final Map<String, String> headers = new LinkedHashMap<>();

    LinphoneChatMessage(String text, LinphoneAddress from) {
        this.text = text;
        this.from = from;
    }

    public String getText() {
        return text;
    }

    /** The sender: the peer for a received message, the default account's identity (or null) for a sent one. */
    public LinphoneAddress getFrom() {
        return from;
    }

    public synchronized void addCustomHeader(String name, String value) {
        headers.put(name, value);
    }

    /** The value of the header, or null when the message has none of that name. */
    public synchronized String getCustomHeader(String name) {
        return headers.get(name);
    }
}
