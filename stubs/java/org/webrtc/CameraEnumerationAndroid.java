// Stand-in for org.webrtc.CameraEnumerationAndroid (old Google WebRTC Android API, not served here):
// capture formats and the closest-size pick.
package org.webrtc;

import java.util.Collections;
import java.util.List;

public class CameraEnumerationAndroid {
    public static class CaptureFormat {
        public final int width;
        public final int height;

        /**
         * WebRTC's CaptureFormat also carries a framerate range and image format.
         */
        public CaptureFormat(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /** The size nearest the request (sum of width and height differences); empty lists throw NoSuchElementException. */
    public static Size getClosestSupportedSize(List<Size> supportedSizes, int requestedWidth,
                                               int requestedHeight) {
        return Collections.min(supportedSizes, (a, b) -> Integer.compare(
                Math.abs(requestedWidth - a.width) + Math.abs(requestedHeight - a.height),
                Math.abs(requestedWidth - b.width) + Math.abs(requestedHeight - b.height)));
    }
}
