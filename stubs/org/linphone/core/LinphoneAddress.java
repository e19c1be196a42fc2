// Stand-in for the linphone SIP engine, a device-level host that can't be had here: a SIP
// address. It parses "sip:user@host:port" (also "sips:", a user-less "sip:host", and a display
// name as in "\"Name\" <sip:user@host>"); URI parameters after ';' or '?' are dropped.
package org.linphone.core;

/**
 * Unlike linphone, where LinphoneAddress is an interface that also has getters and setters for the
 * display name and port, this stub is a final class that exposes only the user name, the domain
 * and the address as text.
 */
public final class LinphoneAddress {
    private final String scheme;
    private final String userName;
    private final String domain;
    private final int port;
    private final String displayName;

    LinphoneAddress(String scheme, String userName, String domain, int port, String displayName) {
        this.scheme = scheme;
        this.userName = userName;
        this.domain = domain;
        this.port = port;
        this.displayName = displayName;
    }

    /** Returns the parsed address, or null when the text is not a SIP address. */
    static LinphoneAddress parse(String text) {
        if (text == null) {
            return null;
        }
        String uri = text.trim();
        String display = null;
        int open = uri.indexOf('<');
        if (open >= 0) {
            if (!uri.endsWith(">")) {
                return null;
            }
            display = uri.substring(0, open).trim();
            if (display.length() >= 2 && display.startsWith("\"") && display.endsWith("\"")) {
                display = display.substring(1, display.length() - 1);
            }
            if (display.isEmpty()) {
                display = null;
            }
            uri = uri.substring(open + 1, uri.length() - 1).trim();
        }
        String scheme;
        if (uri.regionMatches(true, 0, "sip:", 0, 4)) {
            scheme = "sip";
        } else if (uri.regionMatches(true, 0, "sips:", 0, 5)) {
            scheme = "sips";
        } else {
            return null;
        }
        String rest = uri.substring(scheme.length() + 1);
        int cut = indexOfAny(rest, ";?");
        if (cut >= 0) {
            rest = rest.substring(0, cut);
        }
        String user = null;
        int at = rest.lastIndexOf('@');
        if (at >= 0) {
            user = rest.substring(0, at);
            if (user.isEmpty()) {
                return null;
            }
            rest = rest.substring(at + 1);
        }
        String host = rest;
        int port = 0;
        int colon = rest.lastIndexOf(':');
        if (colon >= 0 && rest.indexOf(']', colon) < 0) {
            String digits = rest.substring(colon + 1);
            if (digits.isEmpty() || !digits.chars().allMatch(Character::isDigit) || digits.length() > 5) {
                return null;
            }
            port = Integer.parseInt(digits);
            host = rest.substring(0, colon);
        }
        if (host.isEmpty() || host.indexOf(' ') >= 0) {
            return null;
        }
        return new LinphoneAddress(scheme, user, host, port, display);
    }

    private static int indexOfAny(String s, String chars) {
        for (int i = 0; i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) >= 0) {
                return i;
            }
        }
        return -1;
    }

    public String getUserName() {
        return userName;
    }

    public String getDomain() {
        return domain;
    }

    public String asStringUriOnly() {
        StringBuilder sb = new StringBuilder(scheme).append(':');
        if (userName != null) {
            sb.append(userName).append('@');
        }
        sb.append(domain);
        if (port > 0) {
            sb.append(':').append(port);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        if (displayName == null) {
            return asStringUriOnly();
        }
        return "\"" + displayName + "\" <" + asStringUriOnly() + ">";
    }
}
