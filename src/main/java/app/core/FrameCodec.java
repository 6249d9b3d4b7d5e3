package app.core;

import java.nio.ByteBuffer;

public interface FrameCodec {
    /**
     * Returns a success flag per frame.
     */
    boolean processFrame(int iso, ByteBuffer y, ByteBuffer u, ByteBuffer v);

    boolean processFrameWithAlpha(int iso, ByteBuffer y, ByteBuffer u, ByteBuffer v, ByteBuffer a);

    void release();
}
