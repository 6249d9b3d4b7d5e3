// Stand-in for org.webrtc.EglBase (old Google WebRTC Android API, not served here): an EGL holder
// whose context is a plain object handed to renderers and decoders; nothing is drawn with it.
package org.webrtc;

public interface EglBase {
    interface Context {
    }

    static EglBase createEgl14(android.opengl.EGLContext sharedContext, int[] configAttributes) {
        return new EglBase14(sharedContext, configAttributes);
    }

    Context getEglBaseContext();

    void release();
}
