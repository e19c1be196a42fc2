// Stand-in for the linphone SIP engine, a device-level host that can't be had here: an account
// (identity, proxy, whether to register). Registration is done by the core: see
// LinphoneCoreImpl.addProxyConfig and refreshRegisters; there is no server, it always succeeds.
package org.linphone.core;

public final class LinphoneProxyConfig {
    private String identity;
    private String proxy;
    private boolean registerEnabled;
    private LinphoneCore.RegistrationState state = LinphoneCore.RegistrationState.RegistrationNone;

    LinphoneProxyConfig(String identity, String proxy, boolean registerEnabled) {
        this.identity = identity;
        this.proxy = proxy;
        this.registerEnabled = registerEnabled;
    }

    public String getIdentity() {
        return identity;
    }

    /** Sets the identity, a SIP address such as "sip:user@domain". */
    public void setIdentity(String identity) throws LinphoneCoreException {
        if (LinphoneAddress.parse(identity) == null) {
            throw new LinphoneCoreException("Bad identity: " + identity);
        }
        this.identity = identity;
    }

    /** Sets the proxy, a SIP address such as "sip:host:port", or null for none. */
    public void setProxy(String proxy) throws LinphoneCoreException {
        if (proxy != null && LinphoneAddress.parse(proxy) == null) {
            throw new LinphoneCoreException("Bad proxy: " + proxy);
        }
        this.proxy = proxy;
    }

    public boolean registerEnabled() {
        return registerEnabled;
    }

    /** The domain of the identity, or null when the identity does not parse. */
    public String getDomain() {
        LinphoneAddress address = LinphoneAddress.parse(identity);
        return address == null ? null : address.getDomain();
    }

    public synchronized boolean isRegistered() {
        return state == LinphoneCore.RegistrationState.RegistrationOk;
    }

    synchronized void setState(LinphoneCore.RegistrationState newState) {
        state = newState;
    }
}
