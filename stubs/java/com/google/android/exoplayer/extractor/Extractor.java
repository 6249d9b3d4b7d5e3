// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer, not served by any registry): the
// container parser an ExtractorSampleSource is given. Nothing is demuxed here (no decoder).
package com.google.android.exoplayer.extractor;

public interface Extractor {
}
