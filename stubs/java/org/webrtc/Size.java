// Stand-in for org.webrtc.Size (old Google WebRTC Android API, not served here).
package org.webrtc;

/**
 * No equals or hashCode here, unlike the library's Size.
 */
public class Size {
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
