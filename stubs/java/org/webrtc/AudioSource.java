// Stand-in for org.webrtc.AudioSource (old Google WebRTC Android API, not served here): the local
// microphone source behind an AudioTrack; no audio is captured through it.
package org.webrtc;

public class AudioSource {
    private boolean disposed;

    AudioSource() {
    }

    public void dispose() {
        disposed = true;
    }
}
