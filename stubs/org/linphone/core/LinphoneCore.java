// Stand-in for the linphone SIP engine, a device-level host that can't be had here: the core
// that places and takes calls, registers accounts and sends chat messages. Made by
// LinphoneCoreFactory.createLinphoneCore; the only implementation is LinphoneCoreImpl, which
// also describes how call states are driven.
package org.linphone.core;

/**
 * Declares only a subset of the methods of linphone's LinphoneCore interface, so a caller that
 * uses any other method of the library's interface will not compile against this stub.
 */
public interface LinphoneCore {
    enum GlobalState {
        GlobalOff,
        GlobalStartup,
        GlobalOn,
        GlobalShutdown
    }

    enum RegistrationState {
        RegistrationNone,
        RegistrationProgress,
        RegistrationOk,
        RegistrationCleared,
        RegistrationFailed
    }

    void iterate();

    void destroy();

    boolean isNetworkReachable();

    void setNetworkReachable(boolean reachable);

    void addProxyConfig(LinphoneProxyConfig cfg) throws LinphoneCoreException;

    void removeProxyConfig(LinphoneProxyConfig cfg);

    LinphoneProxyConfig[] getProxyConfigList();

    void setDefaultProxyConfig(LinphoneProxyConfig cfg);

    LinphoneProxyConfig getDefaultProxyConfig();

    void refreshRegisters();

    void addAuthInfo(LinphoneAuthInfo info);

    void clearAuthInfos();

    LinphoneCall invite(String destination) throws LinphoneCoreException;

    LinphoneCallParams createDefaultCallParameters();

    void acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) throws LinphoneCoreException;

    void acceptCallUpdate(LinphoneCall call, LinphoneCallParams params) throws LinphoneCoreException;

    void terminateCall(LinphoneCall call);

    void terminateAllCalls();

    void pauseCall(LinphoneCall call);

    void resumeCall(LinphoneCall call);

    LinphoneCall getCurrentCall();

    LinphoneCall[] getCalls();

    int getCallsNb();

    void muteMic(boolean muted);

    boolean isMicMuted();

    void enableSpeaker(boolean enabled);

    boolean isSpeakerEnabled();

    void enableVideo(boolean capture, boolean display);

    void sendDtmf(char number);

    void playDtmf(char number, int duration);

    void stopDtmf();

    void addAllToConference();

    void enterConference();

    void leaveConference();

    boolean isInConference();

    void removeFromConference(LinphoneCall call);

    void terminateConference();

    int getConferenceSize();

    void stopConferenceRecording();

    LinphoneChatRoom getOrCreateChatRoom(String to);
}
