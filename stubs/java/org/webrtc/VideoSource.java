// Stand-in for org.webrtc.VideoSource (old Google WebRTC Android API, not served here): takes the
// frames of its capturer and hands them to the renderers of its enabled tracks; measures frame size
// and rate for the stats.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private final VideoCapturer capturer;
    private volatile int frameWidth;
    private volatile int frameHeight;
    private volatile int frameRate;
    private long windowStartMs;
    private int windowFrames;

    VideoSource(VideoCapturer capturer) {
        this.capturer = capturer;
        if (capturer instanceof CameraCapturer) {
            ((CameraCapturer) capturer).attach(this);
        }
    }

    void addTrack(VideoTrack track) {
        tracks.add(track);
    }

    void removeTrack(VideoTrack track) {
        tracks.remove(track);
    }

    /** Called on the camera thread per captured frame; returns the renderers to hand it to. */
    List<VideoRenderer> frameCaptured(int rotatedWidth, int rotatedHeight) {
        long now = System.currentTimeMillis();
        if (windowFrames == 0) {
            windowStartMs = now;
        }
        windowFrames++;
        if (now - windowStartMs >= 1000) {
            frameRate = (int) ((windowFrames - 1) * 1000L / (now - windowStartMs));
            windowStartMs = now;
            windowFrames = 1;
        }
        frameWidth = rotatedWidth;
        frameHeight = rotatedHeight;
        List<VideoRenderer> renderers = new ArrayList<>();
        for (VideoTrack track : tracks) {
            if (track.enabled && !track.disposed) {
                renderers.addAll(track.renderers);
            }
        }
        return renderers;
    }

    int frameWidth() {
        return frameWidth;
    }

    int frameHeight() {
        return frameHeight;
    }

    int frameRate() {
        return frameRate;
    }

    public void dispose() {
        tracks.clear();
        if (capturer instanceof CameraCapturer) {
            ((CameraCapturer) capturer).detach(this);
        }
    }
}
