// Stand-in for org.webrtc.HardwareVideoDecoderFactory (old Google WebRTC Android API, not served
// here): keeps the EGL context decoded frames would share; nothing is decoded.
package org.webrtc;

public class HardwareVideoDecoderFactory implements VideoDecoderFactory {
    final EglBase.Context sharedContext;

    public HardwareVideoDecoderFactory(EglBase.Context sharedContext) {
        this.sharedContext = sharedContext;
    }
}
