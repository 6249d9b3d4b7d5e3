// Stand-in for org.webrtc.CameraEnumerator (old Google WebRTC Android API, not served here).
package org.webrtc;

import java.util.List;

import org.webrtc.CameraEnumerationAndroid.CaptureFormat;

public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    boolean isBackFacing(String deviceName);

    List<CaptureFormat> getSupportedFormats(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName,
                                       CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
