// Stand-in for org.webrtc.AudioTrack (old Google WebRTC Android API, not served here): a local or
// remote audio track; sound does not travel between the stand-in's peers.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id, long ssrc) {
        super(id, ssrc);
    }
}
