// Stand-in for org.webrtc.SdpObserver (old Google WebRTC Android API, not served here): results of
// PeerConnection's create/set description calls, called on the stand-in's signaling thread.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
