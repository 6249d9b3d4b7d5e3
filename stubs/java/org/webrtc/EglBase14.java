// Stand-in for org.webrtc.EglBase14 (old Google WebRTC Android API, not served here): the EglBase
// made by createEgl14; keeps the shared EGL14 context as a plain value.
package org.webrtc;

class EglBase14 implements EglBase {
    static class Context implements EglBase.Context {
        final android.opengl.EGLContext egl14Context;

        Context(android.opengl.EGLContext egl14Context) {
            this.egl14Context = egl14Context;
        }
    }

    private final Context context;
    private boolean released;

    EglBase14(android.opengl.EGLContext sharedContext, int[] configAttributes) {
        // Keeps sharedContext itself; creates no EGL context.
        this.context = new Context(sharedContext);
    }

    @Override
    public EglBase.Context getEglBaseContext() {
        return context;
    }

    @Override
    public void release() {
        released = true;
    }
}
