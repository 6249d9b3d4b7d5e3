// Stand-in for org.webrtc.VideoCapturer (old Google WebRTC Android API, not served here), with the
// app's fork member setOrientation(flipped, rotation).
package org.webrtc;

public interface VideoCapturer {
    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void changeCaptureFormat(int width, int height, int framerate);

    void dispose();

    /** Fork member: the device orientation frames are tagged with; flipped mirrors them. */
    void setOrientation(boolean flipped, int rotation);
}
