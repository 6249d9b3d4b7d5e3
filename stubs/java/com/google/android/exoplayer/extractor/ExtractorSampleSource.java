// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer, not served by any registry): a sample
// source over a DataSource at a Uri. It hands the player the stream's bytes through DataSpecs; the
// extractor, renderer count and buffer size are taken and not used, since nothing is demuxed.
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

import java.io.IOException;

public final class ExtractorSampleSource implements SampleSource {
    private final Uri uri;
    private final DataSource dataSource;

    public ExtractorSampleSource(Uri uri, DataSource dataSource, Extractor extractor,
            int downstreamRendererCount, int requestedBufferSize) {
        this.uri = uri;
        this.dataSource = dataSource;
    }

    @Override
    public long open(long position, long length) throws IOException {
        return dataSource.open(new DataSpec(uri, position, length));
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return dataSource.read(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        dataSource.close();
    }
}
