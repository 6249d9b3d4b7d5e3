// Stand-in for org.webrtc.IceCandidate (old Google WebRTC Android API, not served here): one
// candidate line; the stand-in's candidates name its loopback TCP address.
package org.webrtc;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
