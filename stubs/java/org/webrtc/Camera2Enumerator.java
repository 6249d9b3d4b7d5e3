// Stand-in for org.webrtc.Camera2Enumerator (old Google WebRTC Android API, not served here): lists
// the stand-in camera devices under Camera2-style ids.
package org.webrtc;

import android.content.Context;
import android.os.Build;

public class Camera2Enumerator extends CameraCapturer.Enumerator {
    public Camera2Enumerator(Context context) {
        super(new String[]{"0", "1"});
    }

    public static boolean isSupported(Context context) {
        // Only the SDK is checked; WebRTC also rejects legacy-level cameras.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
