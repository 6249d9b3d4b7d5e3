// Stand-in for org.webrtc.StatsObserver (old Google WebRTC Android API, not served here): receives
// PeerConnection.getStats results on the stand-in's signaling thread.
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
