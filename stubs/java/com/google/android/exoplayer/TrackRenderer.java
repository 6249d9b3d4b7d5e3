// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer, not served by any registry): a renderer
// names the sample source the player reads. Nothing is decoded or drawn, so the messages it is sent
// (such as the surface) are accepted and change nothing.
package com.google.android.exoplayer;

public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {
    final SampleSource source;

    TrackRenderer(SampleSource source) {
        this.source = source;
    }

    @Override
    public void handleMessage(int messageType, Object message) {
    }
}
