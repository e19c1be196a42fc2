// Stand-in for the linphone SIP engine, a device-level host that can't be had here: the entry
// point, LinphoneCoreFactory.instance(), that makes the core, addresses, accounts and
// credentials.
package org.linphone.core;

import android.content.Context;

public final class LinphoneCoreFactory {
    private static final LinphoneCoreFactory INSTANCE = new LinphoneCoreFactory();

    private LinphoneCoreFactory() {
    }

    public static LinphoneCoreFactory instance() {
        return INSTANCE;
    }

    /** Makes a core; GlobalOn is reported to the listener before this returns. */
    public LinphoneCore createLinphoneCore(LinphoneCoreListener listener, Context context) {
        LinphoneCoreImpl core = new LinphoneCoreImpl(listener);
        core.start();
        return core;
    }

    public LinphoneAddress createLinphoneAddress(String address) throws LinphoneCoreException {
        LinphoneAddress parsed = LinphoneAddress.parse(address);
        if (parsed == null) {
            throw new LinphoneCoreException("Cannot parse address: " + address);
        }
        return parsed;
    }

    public LinphoneAddress createLinphoneAddress(String username, String domain, String displayName) {
        return new LinphoneAddress("sip", username, domain, 0, displayName);
    }

    /** An account; identity is "sip:user@domain", proxy "sip:host:port" or null. */
    public LinphoneProxyConfig createProxyConfig(String identity, String proxy, boolean enableRegister)
            throws LinphoneCoreException {
        LinphoneProxyConfig cfg = new LinphoneProxyConfig(null, null, enableRegister);
        cfg.setIdentity(identity);
        cfg.setProxy(proxy);
        return cfg;
    }

    public LinphoneAuthInfo createAuthInfo(String username, String password, String realm, String domain) {
        return new LinphoneAuthInfo(username, password, realm, domain);
    }
}
