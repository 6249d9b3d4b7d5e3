// Stand-in for org.webrtc.voiceengine.WebRtcAudioManager (old legacy WebRTC audio module, not served
// here): keeps the OpenSL ES blacklist flag; the stand-in always records through AudioRecord.
package org.webrtc.voiceengine;

public class WebRtcAudioManager {
    private static volatile boolean blacklistDeviceForOpenSLESUsage;

    public static synchronized void setBlacklistDeviceForOpenSLESUsage(boolean enable) {
        blacklistDeviceForOpenSLESUsage = enable;
    }
}
