package app.core;

import java.nio.ByteBuffer;

public interface FrameCodec {
    /**
     * Returns whether the frames show motion at the sensitivity (0 to 100).
     */
    boolean processFrame(int sensitivity, ByteBuffer currentFrame, ByteBuffer referenceFrame, ByteBuffer previousFrame);

    boolean processFrameWithAlpha(int sensitivity, ByteBuffer currentFrame, ByteBuffer referenceFrame, ByteBuffer previousFrame, ByteBuffer zoneFrame);

    // Logs the changed-pixel figures of the last frames.
    void logMotionPixels();
}
