// Stand-in for org.webrtc.voiceengine.WebRtcAudioUtils (old legacy WebRTC audio module, not served
// here): the default sample rate (16 kHz) and whether it was overridden (nothing overrides it here).
package org.webrtc.voiceengine;

public final class WebRtcAudioUtils {
    private static final int DEFAULT_SAMPLE_RATE_HZ = 16000;
    private static int defaultSampleRateHz = DEFAULT_SAMPLE_RATE_HZ;
    private static boolean isDefaultSampleRateOverridden;

    private WebRtcAudioUtils() {
    }

    public static synchronized int getDefaultSampleRateHz() {
        return defaultSampleRateHz;
    }

    public static synchronized boolean isDefaultSampleRateOverridden() {
        // Always false here: this stub has no setDefaultSampleRateHz, which in WebRTC sets the
        // flag.
        return isDefaultSampleRateOverridden;
    }
}
