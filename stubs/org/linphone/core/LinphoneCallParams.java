// Stand-in for the linphone SIP engine, a device-level host that can't be had here: the media
// parameters of a call. Values are only kept and read back; there is no media.
package org.linphone.core;

public final class LinphoneCallParams {
    private boolean videoEnabled;
    private boolean lowBandwidth;

    LinphoneCallParams(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    LinphoneCallParams copy() {
        LinphoneCallParams copy = new LinphoneCallParams(videoEnabled);
        copy.lowBandwidth = lowBandwidth;
        return copy;
    }

    public boolean getVideoEnabled() {
        return videoEnabled;
    }

    public void setVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
    }

    public void enableLowBandwidth(boolean enabled) {
        lowBandwidth = enabled;
    }

    public boolean isLowBandwidthEnabled() {
        return lowBandwidth;
    }
}
