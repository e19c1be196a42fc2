// Stand-in for the linphone SIP engine, a device-level host that can't be had here: the media
// parameters of a call. Values are only kept and read back; there is no media.
package org.linphone.core;

public final class LinphoneCallParams {
    private boolean videoEnabled;

    LinphoneCallParams(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    LinphoneCallParams copy() {
        LinphoneCallParams copy = new LinphoneCallParams(videoEnabled);
        return copy;
    }

    public boolean getVideoEnabled() {
        return videoEnabled;
    }

    public void setVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
    }

    /** There is no media, so there is no bandwidth to lower. */
    public void enableLowBandwidth(boolean enabled) {
    }
}
