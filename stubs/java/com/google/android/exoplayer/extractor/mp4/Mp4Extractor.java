// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer, not served by any registry): the MP4
// parser the app hands its sample source. Nothing is demuxed here (no decoder).
package com.google.android.exoplayer.extractor.mp4;

import com.google.android.exoplayer.extractor.Extractor;

public final class Mp4Extractor implements Extractor {
}
