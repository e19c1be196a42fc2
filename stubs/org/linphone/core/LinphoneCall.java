// Stand-in for the linphone SIP engine, a device-level host that can't be had here: one call.
// Its state is moved only by LinphoneCoreImpl (see there for the order); the call itself just
// keeps the state, the remote address, the parameters and the conference flag.
package org.linphone.core;

import android.os.SystemClock;

public final class LinphoneCall {
    public enum State {
        Idle,
        IncomingReceived,
        OutgoingInit,
        OutgoingProgress,
        OutgoingRinging,
        Connected,
        StreamsRunning,
        Paused,
        Error,
        CallEnd,
        CallReleased
    }

    private final LinphoneAddress remoteAddress;
    private final LinphoneCallParams remoteParams;
    private LinphoneCallParams currentParams;
    private State state;
    private boolean inConference;
    private long connectedAt = -1;
    private long endedAt = -1;

    LinphoneCall(LinphoneAddress remoteAddress, LinphoneCallParams params, State initial) {
        this.remoteAddress = remoteAddress;
        this.currentParams = params.copy();
        this.remoteParams = params.copy();
        this.state = initial;
    }

    public State getState() {
        return state;
    }

    public LinphoneAddress getRemoteAddress() {
        return remoteAddress;
    }

    /** Whole seconds since the call was connected, on the app's clock (SystemClock); 0 before that. */
    public int getDuration() {
        if (connectedAt < 0) {
            return 0;
        }
        long end = endedAt >= 0 ? endedAt : SystemClock.elapsedRealtime();
        return (int) ((end - connectedAt) / 1000);
    }

    /** 4 (good) while the streams are running, 0 otherwise. */
    public float getCurrentQuality() {
        return state == State.StreamsRunning ? 4.0f : 0.0f;
    }

    public LinphoneCallParams getCurrentParamsCopy() {
        return currentParams.copy();
    }

    public LinphoneCallParams getRemoteParams() {
        return remoteParams.copy();
    }

    public boolean isInConference() {
        return inConference;
    }

    void setState(State newState) {
        if (newState == State.Connected && connectedAt < 0) {
            connectedAt = SystemClock.elapsedRealtime();
        }
        if (newState == State.CallEnd && endedAt < 0) {
            endedAt = SystemClock.elapsedRealtime();
        }
        state = newState;
    }

    void setCurrentParams(LinphoneCallParams params) {
        currentParams = params.copy();
    }

    void setInConference(boolean value) {
        inConference = value;
    }

    @Override
    public String toString() {
        return "LinphoneCall[" + remoteAddress + ", " + state + "]";
    }
}
