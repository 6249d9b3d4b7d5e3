// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer, not served by any registry): a source
// of bytes the player opens at a DataSpec, reads and closes.
package com.google.android.exoplayer.upstream;

import java.io.IOException;

public interface DataSource {
    /** Returns the bytes that can be read from the spec's position, or -1 when unknown. */
    long open(DataSpec dataSpec) throws IOException;

    void close() throws IOException;

    /** Returns the bytes read, or -1 at the end of the data. */
    int read(byte[] buffer, int offset, int readLength) throws IOException;
}
