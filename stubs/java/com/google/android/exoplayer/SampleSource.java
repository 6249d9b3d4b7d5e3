// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer, not served by any registry): where the
// renderers get their media. The stand-in player pulls the stream's bytes through these calls.
package com.google.android.exoplayer;

import java.io.IOException;

public interface SampleSource {
    /** Opens the stream at a byte position; length -1 means to its end. Returns the bytes that can be read, or -1. */
    long open(long position, long length) throws IOException;

    /** Returns the bytes read, or -1 at the end of the stream. */
    int read(byte[] buffer, int offset, int length) throws IOException;

    void close() throws IOException;
}
