// Stand-in for org.webrtc.voiceengine.WebRtcAudioTrack (old legacy WebRTC audio module, not served
// here): keeps the app's playout error callback; the stand-in plays no remote audio.
package org.webrtc.voiceengine;

public class WebRtcAudioTrack {
    public interface WebRtcAudioTrackErrorCallback {
        void onWebRtcAudioTrackInitError(String errorMessage);

        void onWebRtcAudioTrackStartError(String errorMessage);

        void onWebRtcAudioTrackError(String errorMessage);
    }

    private static volatile WebRtcAudioTrackErrorCallback errorCallback;

    public static void setErrorCallback(WebRtcAudioTrackErrorCallback callback) {
        // Stored but never called here, unlike WebRTC, which reports playout errors through it.
        errorCallback = callback;
    }
}
