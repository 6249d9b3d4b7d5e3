// Stand-in for org.webrtc.RtpReceiver (old Google WebRTC Android API, not served here): only the
// type named by PeerConnection.Observer.onAddTrack.
package org.webrtc;

/**
 * Has no members, unlike the library's RtpReceiver.
 */
public class RtpReceiver {
    private RtpReceiver() {
    }
}
