// Stand-in for org.webrtc.VideoRenderer (old Google WebRTC Android API, not served here): wraps the
// Callbacks a VideoTrack hands frames to. Frames are texture frames of the stand-in camera; each
// must be handed back with renderFrameDone before the camera delivers its next frame.
package org.webrtc;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class VideoRenderer {
    public interface Callbacks {
        void renderFrame(I420Frame frame);
    }

    public static class I420Frame {
        /**
         * Texture frames only: no yuvPlanes, and width and height are not public, unlike the
         * library.
         */
        final int width;
        final int height;
        public final int textureId;
        public final float[] samplingMatrix;
        public int rotationDegree;
        private final AtomicInteger framesInUse;
        private final AtomicBoolean done = new AtomicBoolean();

        I420Frame(int width, int height, int rotationDegree, int textureId, float[] samplingMatrix,
                  AtomicInteger framesInUse) {
            this.width = width;
            this.height = height;
            this.rotationDegree = rotationDegree;
            this.textureId = textureId;
            this.samplingMatrix = samplingMatrix;
            this.framesInUse = framesInUse;
        }

        public int rotatedWidth() {
            return rotationDegree % 180 == 0 ? width : height;
        }

        public int rotatedHeight() {
            return rotationDegree % 180 == 0 ? height : width;
        }
    }

    /** Hands the frame's texture back to the camera; a second call for the same frame does nothing. */
    public static void renderFrameDone(I420Frame frame) {
        if (frame.done.compareAndSet(false, true)) {
            frame.framesInUse.decrementAndGet();
        }
    }

    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
