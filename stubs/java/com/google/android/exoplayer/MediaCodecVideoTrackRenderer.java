// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer, not served by any registry): the video
// renderer. Frames are not decoded or drawn, so its listener receives no events.
package com.google.android.exoplayer;

import android.os.Handler;
import android.view.Surface;

public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {

    /** Message type of a Surface (or null) sent through ExoPlayer.sendMessage. */
    public static final int MSG_SET_SURFACE = 1;

    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
        void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);

        void onDroppedFrames(int count, long elapsed);

        void onDrawnToSurface(Surface surface);
    }

    public MediaCodecVideoTrackRenderer(SampleSource source, int videoScalingMode, long allowedJoiningTimeMs,
            Handler eventHandler, EventListener eventListener, int maxDroppedFrameCountToNotify) {
        // Only the source is kept; ExoPlayer's renderer uses the other arguments.
        super(source);
    }
}
