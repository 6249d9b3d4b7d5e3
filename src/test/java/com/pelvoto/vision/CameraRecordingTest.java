/*
 * Drives a real CameraActivity under Robolectric against a local signalling server. It reaches the
 * activity's private MotionDetector by reflection to force and end recordings, and polls its
 * muxerStarted flag and the recording storage until each step shows up. Every wait goes through
 * run(), which advances the main looper in 50 ms slices while real time passes, so encoder threads
 * and main-thread callbacks both make progress. The second test builds a WebRtcClient on its own,
 * with synchronous executors, to check camera restarts and capture resizing.
 */
package com.pelvoto.vision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Looper;

import java.io.File;
import java.nio.ByteBuffer;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.webrtc.VideoRenderer;

import storage.RecordingStorage;
import storage.StorageFactory;
import stubs.server.SignallingServer;

/**
 * Camera mode records a clip: a forced recording (what a viewer's record button asks for) runs
 * the stand-in camera's frames through MotionDetector, VideoEncoder and AudioEncoder into the
 * muxer; switching it off saves it as "<stamp>_<id>_manual.mp4" next to its snapshot, and a sound
 * then records again; leaving camera mode disposes WebRTC.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraRecordingTest {
    /**
     * Captured when the test instance is built, before any activity runs, so tearDown can put back
     * the handler that was there first.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    private SignallingServer server;

    @After
    public void tearDown() {
        // CameraActivity installs a handler that ends the process.
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        LocalServer.stop(server);
    }

    /**
     * Idles the main looper for 50 ms of its clock, then sleeps 50 ms of wall time, until millis
     * of wall time have passed; run(3000) is about 60 such slices.
     */
    private static void run(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    @Test
    public void forcedRecordingIsSavedWhenSwitchedOff() throws Exception {
        // Robolectric's codecs pass input through; their default 512-byte buffers hold no frame.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 21, 1 << 21, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
        server = LocalServer.start();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)
                .putExtra("token", "stub-idtoken:uid1:owner@example.com");
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        run(3000);

        Field field = CameraActivity.class.getDeclaredField("motionDetector");
        field.setAccessible(true);
        // The field is private, so it is read by reflection from the running activity.
        MotionDetector detector = (MotionDetector) field.get(controller.get());
        detector.setForceRecording(true);
        // Polls up to 200 times at 100 ms each, about 20 s, for the muxer to start.
        for (int i = 0; i < 200 && !detector.muxerStarted; i++)
            run(100);
        assertTrue("muxer not started", detector.muxerStarted);
        run(1000);

        // Record off: the clip ends on quiet ticks, while the camera keeps running.
        detector.setForceRecording(false);
        RecordingStorage storage = StorageFactory.create(RuntimeEnvironment.getApplication());
        File[] recordings = new File[0];
        for (int i = 0; i < 100 && recordings.length == 0; i++) {
            run(100);
            recordings = storage.listFiles((dir, name) -> name.endsWith("_manual.mp4"));
        }
        assertEquals(1, recordings.length);
        assertTrue(recordings[0].length() > 0);
        String name = recordings[0].getName();
        // The snapshot shares the clip's name without the trigger suffix: A_B_manual.mp4 gives
        // A_B.jpg.
        String snapshot = name.substring(0, name.length() - "_manual.mp4".length()) + ".jpg";
        assertTrue(storage.getLength(snapshot) > 0);
        assertTrue(storage.listFiles((dir, file) -> file.equals("tmp.mp4")).length == 0);

        // A sound then records again; that clip is saved when the camera stops.
        detector.prefs.edit().putInt("audio_sensitivity", 130).commit();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                // Writes 0x1010 into every whole 16-bit sample; i + 1 < size stops before a lone
                // last byte when size is odd.
                for (int i = 0; i + 1 < size; i += 2)
                    buffer.putShort(i, (short) 0x1010);
                // Reports every requested byte as read, so each read yields a full buffer of the
                // constant sample value.
                return size;
            }
        });
        for (int i = 0; i < 100 && !detector.muxerStarted; i++)
            run(100);
        assertTrue("no recording after the sound", detector.muxerStarted);
        // Kept before teardown so the camera's state can still be checked once the activity is
        // destroyed.
        WebRtcClient client = controller.get().webRtcClient;
        controller.pause().stop().destroy();
        for (int i = 0; i < 100 && recordings.length < 2; i++) {
            run(100);
            // Counts every finished clip of any trigger and leaves out the temporary file.
            recordings = storage.listFiles((dir, file) -> file.endsWith(".mp4") && !file.equals("tmp.mp4"));
        }
        assertEquals(2, recordings.length);
        // Leaving camera mode disposes WebRTC: the camera is closed.
        for (int i = 0; i < 20 && client.getCameraParameters() != null; i++)
            run(100);
        assertNull("camera still open", client.getCameraParameters());
    }

    @Test
    public void restartedCaptureClosesItsCameraAndLowBitrateKeepsTheReducedSize() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo()); // a back camera with a 1080p profile
        // A 30 fps, 1920 by 1080 profile for camera 0, which getPreviewWidth reports below.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(0, 0, 0, 0, 0, 30, 1920, 1080, 0, 0, 0, 0));
        Application app = RuntimeEnvironment.getApplication();
        // Runnable::run executes each posted task at once on the calling thread, so the calls
        // below complete before they return.
        WebRtcClient client = new WebRtcClient(app, new SharedEglContext(app, Runnable::run), Runnable::run);
        AtomicInteger width = new AtomicInteger();
        // Keeps the rotated width of the last rendered frame and releases each frame after reading
        // it.
        VideoRenderer.Callbacks view = frame -> {
            width.set(frame.rotatedWidth());
            VideoRenderer.renderFrameDone(frame);
        };
        client.init(false, view, view, null, true, false);
        client.startLocalMedia(false);
        client.startLocalMedia(false);
        // Starting twice logs onCameraClosed exactly once: the second start closes the camera
        // opened by the first.
        assertEquals(1, ShadowLog.getLogsForTag("WebRtcClient").stream().filter(log -> log.msg.equals("onCameraClosed")).count());

        assertEquals(1920, client.getPreviewWidth());
        client.adaptCaptureFormat(40, false); // 1080p at 40 % battery: smaller frames, fewer of them
        run(1000);
        // The reduced frame is 1280 wide, two thirds of 1920.
        assertEquals(1280, width.get());
        client.close();
    }
}
