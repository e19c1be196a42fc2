// Stand-in for the linphone SIP engine, a device-level host that can't be had here: the one
// implementation of LinphoneCore. There is no network and no media; the core only keeps the
// state the callers read back and reports changes to its LinphoneCoreListener, on the thread
// of the method that made them, before that method returns.
//
// How a call's state is driven:
//   invite                  -> OutgoingInit (reported before returning); then each iterate()
//                              moves every outgoing call one step: OutgoingProgress,
//                              OutgoingRinging, Connected (the remote answered), StreamsRunning.
//                              So four iterate() calls after invite give StreamsRunning.
//   receiveCall(from)       -> IncomingReceived (test hook for a call that comes in).
//   acceptCallWithParams    -> Connected then StreamsRunning, both before returning.
//   pauseCall               -> Paused; resumeCall -> StreamsRunning.
//   terminateCall           -> CallEnd (the call is still listed), then the call is dropped from
//                              getCalls() and CallReleased is reported.
// Starting or accepting a call pauses the call that was running. Accounts: addProxyConfig with
// register enabled, while the network is reachable, reports RegistrationProgress then
// RegistrationOk. receiveMessage(from, text) is the test hook for a chat message that comes in.
package org.linphone.core;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class LinphoneCoreImpl implements LinphoneCore {
    private static final Set<LinphoneCall.State> ACTIVE = EnumSet.of(
            LinphoneCall.State.OutgoingInit,
            LinphoneCall.State.OutgoingProgress,
            LinphoneCall.State.OutgoingRinging,
            LinphoneCall.State.Connected,
            LinphoneCall.State.StreamsRunning);

    private final LinphoneCoreListener listener;
    private final List<LinphoneCall> calls = new ArrayList<>();
    private final List<LinphoneProxyConfig> proxyConfigs = new ArrayList<>();
    private final List<LinphoneAuthInfo> authInfos = new ArrayList<>();
    private final Map<String, LinphoneChatRoom> chatRooms = new HashMap<>();
    private LinphoneProxyConfig defaultProxyConfig;
    private boolean networkReachable = true;
    private boolean micMuted;
    private boolean speakerEnabled;
    private boolean videoEnabled;
    private boolean inConference;
    private boolean destroyed;

    LinphoneCoreImpl(LinphoneCoreListener listener) {
        this.listener = listener;
    }

    synchronized void start() {
        reportGlobal(GlobalState.GlobalOn, "Ready");
    }

    // ---- test hooks ----

    /** A call from the given address ("sip:user@host", or a user name on the default account's domain) comes in. */
    public synchronized LinphoneCall receiveCall(String from) {
        LinphoneAddress address = interpret(from);
        if (address == null) {
            throw new IllegalArgumentException("Cannot parse caller: " + from);
        }
        LinphoneCall call = new LinphoneCall(address, new LinphoneCallParams(false), LinphoneCall.State.Idle);
        calls.add(call);
        changeCallState(call, LinphoneCall.State.IncomingReceived, "Incoming call");
        return call;
    }

    /** A chat message from the given address comes in; it is reported through messageReceived. */
    public synchronized LinphoneChatMessage receiveMessage(String from, String text) {
        LinphoneChatRoom room = getOrCreateChatRoom(from);
        LinphoneChatMessage message = new LinphoneChatMessage(text, room.getPeerAddress());
        room.addReceived(message);
        if (listener != null) {
            listener.messageReceived(this, room, message);
        }
        return message;
    }

    // ---- core ----

    @Override
    public synchronized void iterate() {
        for (LinphoneCall call : new ArrayList<>(calls)) {
            switch (call.getState()) {
                case OutgoingInit -> changeCallState(call, LinphoneCall.State.OutgoingProgress, "Call in progress");
                case OutgoingProgress -> changeCallState(call, LinphoneCall.State.OutgoingRinging, "Remote ringing");
                case OutgoingRinging -> changeCallState(call, LinphoneCall.State.Connected, "Connected");
                case Connected -> changeCallState(call, LinphoneCall.State.StreamsRunning, "Streams running");
                default -> {
                }
            }
        }
    }

    @Override
    public synchronized void destroy() {
        if (destroyed) {
            return;
        }
        reportGlobal(GlobalState.GlobalShutdown, "Shutting down");
        terminateAllCalls();
        destroyed = true;
        reportGlobal(GlobalState.GlobalOff, "Off");
    }

    @Override
    public synchronized boolean isNetworkReachable() {
        return networkReachable;
    }

    /** Going unreachable drops registrations (RegistrationNone); coming back registers again. */
    @Override
    public synchronized void setNetworkReachable(boolean reachable) {
        if (reachable == networkReachable) {
            return;
        }
        networkReachable = reachable;
        for (LinphoneProxyConfig cfg : new ArrayList<>(proxyConfigs)) {
            if (!reachable && cfg.isRegistered()) {
                changeRegistration(cfg, RegistrationState.RegistrationNone, "Network unreachable");
            } else if (reachable && cfg.registerEnabled()) {
                register(cfg);
            }
        }
    }

    @Override
    public synchronized void addProxyConfig(LinphoneProxyConfig cfg) throws LinphoneCoreException {
        if (cfg == null || cfg.getIdentity() == null) {
            throw new LinphoneCoreException("Proxy config has no identity");
        }
        if (proxyConfigs.contains(cfg)) {
            return;
        }
        proxyConfigs.add(cfg);
        if (cfg.registerEnabled() && networkReachable) {
            register(cfg);
        }
    }

    @Override
    public synchronized void removeProxyConfig(LinphoneProxyConfig cfg) {
        if (!proxyConfigs.remove(cfg)) {
            return;
        }
        if (cfg == defaultProxyConfig) {
            defaultProxyConfig = null;
        }
        if (cfg.isRegistered()) {
            changeRegistration(cfg, RegistrationState.RegistrationCleared, "Unregistered");
        }
    }

    @Override
    public synchronized LinphoneProxyConfig[] getProxyConfigList() {
        return proxyConfigs.toArray(new LinphoneProxyConfig[0]);
    }

    @Override
    public synchronized void setDefaultProxyConfig(LinphoneProxyConfig cfg) {
        defaultProxyConfig = cfg;
    }

    @Override
    public synchronized LinphoneProxyConfig getDefaultProxyConfig() {
        return defaultProxyConfig;
    }

    /** Registers again every account with register enabled; clears those with it disabled. */
    @Override
    public synchronized void refreshRegisters() {
        if (!networkReachable) {
            return;
        }
        for (LinphoneProxyConfig cfg : new ArrayList<>(proxyConfigs)) {
            if (cfg.registerEnabled()) {
                register(cfg);
            } else if (cfg.isRegistered()) {
                changeRegistration(cfg, RegistrationState.RegistrationCleared, "Unregistered");
            }
        }
    }

    @Override
    public synchronized void addAuthInfo(LinphoneAuthInfo info) {
        if (info != null) {
            authInfos.add(info);
        }
    }

    @Override
    public synchronized void clearAuthInfos() {
        authInfos.clear();
    }

    /** Calls "sip:user@host", "user@host", or a bare user name on the default account's domain. */
    @Override
    public synchronized LinphoneCall invite(String destination) throws LinphoneCoreException {
        LinphoneAddress address = interpret(destination);
        if (address == null) {
            throw new LinphoneCoreException("Cannot call " + destination);
        }
        if (destroyed) {
            throw new LinphoneCoreException("Core destroyed");
        }
        if (!networkReachable) {
            throw new LinphoneCoreException("Network unreachable");
        }
        pauseRunningCall(null);
        LinphoneCall call = new LinphoneCall(address, createDefaultCallParameters(), LinphoneCall.State.Idle);
        calls.add(call);
        changeCallState(call, LinphoneCall.State.OutgoingInit, "Starting outgoing call");
        return call;
    }

    @Override
    public synchronized LinphoneCallParams createDefaultCallParameters() {
        return new LinphoneCallParams(videoEnabled);
    }

    @Override
    public synchronized void acceptCallWithParams(LinphoneCall call, LinphoneCallParams params)
            throws LinphoneCoreException {
        if (call == null || !calls.contains(call) || call.getState() != LinphoneCall.State.IncomingReceived) {
            throw new LinphoneCoreException("No incoming call to accept");
        }
        pauseRunningCall(call);
        if (params != null) {
            call.setCurrentParams(params);
        }
        changeCallState(call, LinphoneCall.State.Connected, "Connected");
        changeCallState(call, LinphoneCall.State.StreamsRunning, "Streams running");
    }

    @Override
    public synchronized void acceptCallUpdate(LinphoneCall call, LinphoneCallParams params)
            throws LinphoneCoreException {
        if (call == null || !calls.contains(call)) {
            throw new LinphoneCoreException("No such call");
        }
        if (params != null) {
            call.setCurrentParams(params);
        }
    }

    @Override
    public synchronized void terminateCall(LinphoneCall call) {
        if (call == null || !calls.contains(call)) {
            return;
        }
        call.setInConference(false);
        changeCallState(call, LinphoneCall.State.CallEnd, "Call terminated");
        calls.remove(call);
        if (conferenceCallCount() == 0) {
            inConference = false;
        }
        changeCallState(call, LinphoneCall.State.CallReleased, "Call released");
    }

    @Override
    public synchronized void terminateAllCalls() {
        for (LinphoneCall call : new ArrayList<>(calls)) {
            terminateCall(call);
        }
    }

    @Override
    public synchronized void pauseCall(LinphoneCall call) {
        if (call != null && calls.contains(call) && (call.getState() == LinphoneCall.State.Connected
                || call.getState() == LinphoneCall.State.StreamsRunning)) {
            changeCallState(call, LinphoneCall.State.Paused, "Call paused");
        }
    }

    @Override
    public synchronized void resumeCall(LinphoneCall call) {
        if (call != null && calls.contains(call) && call.getState() == LinphoneCall.State.Paused) {
            pauseRunningCall(call);
            changeCallState(call, LinphoneCall.State.StreamsRunning, "Call resumed");
        }
    }

    /** The newest call being set up or running that is not in the conference; null if none. */
    @Override
    public synchronized LinphoneCall getCurrentCall() {
        for (int i = calls.size() - 1; i >= 0; i--) {
            LinphoneCall call = calls.get(i);
            if (ACTIVE.contains(call.getState()) && !call.isInConference()) {
                return call;
            }
        }
        return null;
    }

    @Override
    public synchronized LinphoneCall[] getCalls() {
        return calls.toArray(new LinphoneCall[0]);
    }

    @Override
    public synchronized int getCallsNb() {
        return calls.size();
    }

    @Override
    public synchronized void muteMic(boolean muted) {
        micMuted = muted;
    }

    @Override
    public synchronized boolean isMicMuted() {
        return micMuted;
    }

    @Override
    public synchronized void enableSpeaker(boolean enabled) {
        speakerEnabled = enabled;
    }

    @Override
    public synchronized boolean isSpeakerEnabled() {
        return speakerEnabled;
    }

    @Override
    public synchronized void enableVideo(boolean capture, boolean display) {
        videoEnabled = capture || display;
    }

    /** There is no remote side or audio here, so tones go nowhere. */
    @Override
    public void sendDtmf(char number) {
    }

    @Override
    public void playDtmf(char number, int duration) {
    }

    @Override
    public void stopDtmf() {
    }

    /** Puts every connected or paused call (resuming it) into the conference, and joins it. */
    @Override
    public synchronized void addAllToConference() {
        for (LinphoneCall call : new ArrayList<>(calls)) {
            LinphoneCall.State state = call.getState();
            if (state == LinphoneCall.State.Paused) {
                changeCallState(call, LinphoneCall.State.StreamsRunning, "Call resumed");
            }
            if (state == LinphoneCall.State.Paused || state == LinphoneCall.State.Connected
                    || state == LinphoneCall.State.StreamsRunning) {
                call.setInConference(true);
            }
        }
        inConference = conferenceCallCount() > 0;
    }

    @Override
    public synchronized void enterConference() {
        inConference = conferenceCallCount() > 0;
    }

    @Override
    public synchronized void leaveConference() {
        inConference = false;
    }

    @Override
    public synchronized boolean isInConference() {
        return inConference;
    }

    @Override
    public synchronized void removeFromConference(LinphoneCall call) {
        if (call != null && calls.contains(call)) {
            call.setInConference(false);
            if (conferenceCallCount() == 0) {
                inConference = false;
            }
        }
    }

    @Override
    public synchronized void terminateConference() {
        for (LinphoneCall call : new ArrayList<>(calls)) {
            if (call.isInConference()) {
                terminateCall(call);
            }
        }
        inConference = false;
    }

    /** The calls in the conference, plus one for this side when it has joined. */
    @Override
    public synchronized int getConferenceSize() {
        return conferenceCallCount() + (inConference ? 1 : 0);
    }

    /** Nothing is ever recorded here. */
    @Override
    public void stopConferenceRecording() {
    }

    /** The room for "sip:user@host", "user@host", or a user name on the default account's domain. */
    @Override
    public synchronized LinphoneChatRoom getOrCreateChatRoom(String to) {
        LinphoneAddress peer = interpret(to);
        if (peer == null) {
            throw new IllegalArgumentException("Cannot parse chat peer: " + to);
        }
        return chatRooms.computeIfAbsent(peer.asStringUriOnly(), key -> new LinphoneChatRoom(this, peer));
    }

    // ---- internals ----

    /** The default account's identity, or null; the sender of messages made here. */
    synchronized LinphoneAddress localIdentity() {
        return defaultProxyConfig == null ? null : LinphoneAddress.parse(defaultProxyConfig.getIdentity());
    }

    private LinphoneAddress interpret(String destination) {
        if (destination == null || destination.trim().isEmpty()) {
            return null;
        }
        String text = destination.trim();
        LinphoneAddress address = LinphoneAddress.parse(text);
        if (address != null || text.indexOf(':') >= 0 || text.indexOf('<') >= 0) {
            return address;
        }
        if (text.indexOf('@') >= 0) {
            return LinphoneAddress.parse("sip:" + text);
        }
        String domain = defaultProxyConfig == null ? null : defaultProxyConfig.getDomain();
        return domain == null ? null : LinphoneAddress.parse("sip:" + text + "@" + domain);
    }

    private void pauseRunningCall(LinphoneCall except) {
        for (LinphoneCall call : new ArrayList<>(calls)) {
            if (call != except && !call.isInConference() && (call.getState() == LinphoneCall.State.Connected
                    || call.getState() == LinphoneCall.State.StreamsRunning)) {
                changeCallState(call, LinphoneCall.State.Paused, "Call paused");
            }
        }
    }

    private int conferenceCallCount() {
        int count = 0;
        for (LinphoneCall call : calls) {
            if (call.isInConference()) {
                count++;
            }
        }
        return count;
    }

    private void register(LinphoneProxyConfig cfg) {
        changeRegistration(cfg, RegistrationState.RegistrationProgress, "Registration in progress");
        changeRegistration(cfg, RegistrationState.RegistrationOk, "Registration successful");
    }

    private void changeRegistration(LinphoneProxyConfig cfg, RegistrationState state, String message) {
        cfg.setState(state);
        if (listener != null) {
            listener.registrationState(this, cfg, state, message);
        }
    }

    private void changeCallState(LinphoneCall call, LinphoneCall.State state, String message) {
        call.setState(state);
        if (listener != null) {
            listener.callState(this, call, state, message);
        }
    }

    private void reportGlobal(GlobalState state, String message) {
        if (listener != null) {
            listener.globalState(this, state, message);
        }
    }
}
