// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer, not served by any registry): the audio
// renderer; no sound is decoded or played.
package com.google.android.exoplayer;

public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {
    public MediaCodecAudioTrackRenderer(SampleSource source) {
        super(source);
    }
}
