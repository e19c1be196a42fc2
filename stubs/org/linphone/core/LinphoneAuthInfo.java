// Stand-in for the linphone SIP engine, a device-level host that can't be had here: the
// credentials of an account, made by LinphoneCoreFactory.createAuthInfo and kept by the core.
package org.linphone.core;

public final class LinphoneAuthInfo {
    private final String username;
    private final String password;
    private final String realm;
    private final String domain;

    LinphoneAuthInfo(String username, String password, String realm, String domain) {
        this.username = username;
        this.password = password;
        this.realm = realm;
        this.domain = domain;
    }
}
