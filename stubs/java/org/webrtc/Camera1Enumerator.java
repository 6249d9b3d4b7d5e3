// Stand-in for org.webrtc.Camera1Enumerator (old Google WebRTC Android API, not served here): lists
// the stand-in camera devices under Camera1-style names.
package org.webrtc;

public class Camera1Enumerator extends CameraCapturer.Enumerator {
    public Camera1Enumerator(boolean captureToTexture) {
        // captureToTexture is ignored here.
        super(new String[]{"Camera 0, Facing back, Orientation 90",
                "Camera 1, Facing front, Orientation 270"});
    }
}
