// Stand-in for the linphone SIP engine, a device-level host that can't be had here: what the
// core reports to the one listener given to LinphoneCoreFactory.createLinphoneCore. Reports
// come on the thread that made the change (see LinphoneCoreImpl for which call makes which).
package org.linphone.core;

public interface LinphoneCoreListener {
    void globalState(LinphoneCore lc, LinphoneCore.GlobalState state, String message);

    void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state,
            String message);

    void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message);

    void messageReceived(LinphoneCore lc, LinphoneChatRoom room, LinphoneChatMessage message);
}
