// Stand-in for org.webrtc.VideoDecoderFactory (old Google WebRTC Android API, not served here): the
// type of PeerConnectionFactory's decoder argument; video is not decoded by the stand-in.
package org.webrtc;

public interface VideoDecoderFactory {
}
