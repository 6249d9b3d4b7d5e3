// Stand-in for org.webrtc.VideoTrack (old Google WebRTC Android API, not served here): local tracks
// pass their source's frames to renderers (old addRenderer API); remote tracks get no frames (video
// does not travel) but keep the sender's frame size and rate reported over the stand-in's link.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    final List<VideoRenderer> renderers = new CopyOnWriteArrayList<>();
    final VideoSource source;
    volatile int receivedWidth;
    volatile int receivedHeight;
    volatile int receivedFrameRate;
    volatile long receivedDelayMs;
    volatile long receivedBytes;
    volatile long receivedReports;

    VideoTrack(String id, long ssrc, VideoSource source) {
        super(id, ssrc);
        this.source = source;
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }

    public void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }

    /**
     * Renderers are only dropped; the library's dispose also disposes each renderer.
     */
    @Override
    public void dispose() {
        renderers.clear();
        if (source != null) {
            source.removeTrack(this);
        }
        super.dispose();
    }
}
