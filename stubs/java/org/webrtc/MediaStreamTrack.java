// Stand-in for org.webrtc.MediaStreamTrack (old Google WebRTC Android API, not served here): a track
// with an id, an enabled flag and the SSRC the stand-in announces in its SDP.
package org.webrtc;

import java.util.Random;

public class MediaStreamTrack {
    private static final Random SSRC = new Random();

    final String id;
    final long ssrc;
    volatile boolean enabled = true;
    volatile boolean disposed;

    MediaStreamTrack(String id, long ssrc) {
        this.id = id;
        this.ssrc = ssrc < 0 ? SSRC.nextInt(Integer.MAX_VALUE) + 1L : ssrc;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        // Always true; the real class returns the native result.
        return true;
    }

    public void dispose() {
        disposed = true;
    }
}
