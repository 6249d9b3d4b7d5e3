// Stand-in for org.webrtc.VideoEncoderFactory (old Google WebRTC Android API, not served here): the
// type of PeerConnectionFactory's encoder argument; video is not encoded by the stand-in.
package org.webrtc;

public interface VideoEncoderFactory {
}
