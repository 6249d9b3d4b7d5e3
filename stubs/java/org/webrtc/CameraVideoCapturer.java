// Stand-in for org.webrtc.CameraVideoCapturer (old Google WebRTC Android API, not served here), with
// the app's fork members: CameraParameters (flash, focus, zoom and crop) read through
// getCameraParameters' callback and applied with setCameraParameters.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {
        void onCameraError(String errorDescription);

        void onCameraDisconnected();

        void onCameraFreezed(String errorDescription);

        void onCameraOpening(String cameraName);

        void onFirstFrameAvailable();

        void onCameraClosed();
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    /** Fork member (its name is not known from the app, which passes a lambda). */
    interface CameraParametersHandler {
        void onCameraParameters(CameraParameters parameters);
    }

    /** Fork member: a copy of the camera's settings; zoom is an index into getZoomRatios(). */
    class CameraParameters {
        private String flashMode;
        private String focusMode;
        private final List<String> supportedFocusModes;
        private final List<Integer> zoomRatios;
        private int zoom;
        private int x;
        private int y;
        private int width;
        private int height;

        CameraParameters(String flashMode, String focusMode, List<String> supportedFocusModes,
                         List<Integer> zoomRatios, int zoom, int x, int y, int width, int height) {
            this.flashMode = flashMode;
            this.focusMode = focusMode;
            this.supportedFocusModes = new ArrayList<>(supportedFocusModes);
            this.zoomRatios = new ArrayList<>(zoomRatios);
            this.zoom = zoom;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        CameraParameters copy() {
            return new CameraParameters(flashMode, focusMode, supportedFocusModes, zoomRatios,
                    zoom, x, y, width, height);
        }

        public void setFlashMode(String flashMode) {
            this.flashMode = flashMode;
        }

        public void setFocusMode(String focusMode) {
            this.focusMode = focusMode;
        }

        public List<String> getSupportedFocusModes() {
            return supportedFocusModes;
        }

        public boolean isZoomSupported() {
            return zoomRatios.size() > 1;
        }

        public int getMaxZoom() {
            return zoomRatios.size() - 1;
        }

        public List<Integer> getZoomRatios() {
            return zoomRatios;
        }

        /** Zoom index plus the crop rectangle (in frame pixels) it is centred on. */
        public void setZoom(int zoom, int x, int y, int width, int height) {
            this.zoom = zoom;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public int getZoom() {
            return zoom;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);

    void getCameraParameters(CameraParametersHandler handler);

    void setCameraParameters(CameraParameters parameters);
}
