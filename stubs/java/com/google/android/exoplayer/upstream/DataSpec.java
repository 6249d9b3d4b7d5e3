// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer, not served by any registry): which
// bytes of which Uri to open; length -1 means to the end.
package com.google.android.exoplayer.upstream;

import android.net.Uri;

public final class DataSpec {
    public final Uri uri;
    public final long absoluteStreamPosition;
    public final long position;
    public final long length;

    public DataSpec(Uri uri, long absoluteStreamPosition, long length) {
        this.uri = uri;
        this.absoluteStreamPosition = absoluteStreamPosition;
        this.position = absoluteStreamPosition;
        this.length = length;
    }
}
