// Part of the org.webrtc stand-in (old Google WebRTC Android API, not served here): the camera device
// stand-in behind Camera1Enumerator/Camera2Enumerator. Two devices (back, front); while capture runs
// it delivers a plain grey I420 texture frame at a steady rate (at most 15 fps) to its VideoSource,
// on its own camera thread, and keeps the CameraParameters it is given.
package org.webrtc;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.webrtc.CameraEnumerationAndroid.CaptureFormat;

/**
 * Imitates WebRTC's camera capturer without touching a camera. The library opens the device camera
 * through Android's camera APIs, but here startCapture schedules a task on one daemon thread. That
 * task hands the attached VideoSource one plain grey texture per capture session, at most 15 times
 * a second. switchCamera only swaps between the two fixed device entries.
 */
class CameraCapturer implements CameraVideoCapturer {
    private static final String TAG = "CameraCapturer";
    private static final boolean[] FRONT_FACING = {false, true};
    private static final int MAX_FPS = 15;

    /** The device list both enumerators share; only the device names differ. */
    static class Enumerator implements CameraEnumerator {
        /**
         * The two device names are fixed by the enumerator subclasses, whereas the library's
         * enumerators list the cameras the phone reports.
         */
        private final String[] names;

        Enumerator(String[] names) {
            this.names = names;
        }

        private int index(String deviceName) {
            int index = Arrays.asList(names).indexOf(deviceName);
            if (index < 0) {
                throw new IllegalArgumentException("No such camera: " + deviceName);
            }
            return index;
        }

        @Override
        public String[] getDeviceNames() {
            return names.clone();
        }

        @Override
        public boolean isFrontFacing(String deviceName) {
            return FRONT_FACING[index(deviceName)];
        }

        @Override
        public boolean isBackFacing(String deviceName) {
            return !FRONT_FACING[index(deviceName)];
        }

        @Override
        public List<CaptureFormat> getSupportedFormats(String deviceName) {
            index(deviceName);
            // Every device gets the same three formats here, while the library's enumerators ask
            // the device camera for its supported sizes.
            return Arrays.asList(new CaptureFormat(1920, 1080), new CaptureFormat(1280, 720),
                    new CaptureFormat(640, 480));
        }

        @Override
        public CameraVideoCapturer createCapturer(String deviceName, CameraEventsHandler eventsHandler) {
            return new CameraCapturer(this, index(deviceName), eventsHandler);
        }
    }

    private final Enumerator enumerator;
    private final CameraEventsHandler events;
    private final ScheduledExecutorService cameraThread;
    private volatile Thread thread;
    private volatile VideoSource source;
    private volatile boolean flipped;
    private volatile int rotation;
    private int deviceIndex;
    private CameraParameters parameters;
    // Capture session, touched on the camera thread only.
    private ScheduledFuture<?> ticker;
    private int width;
    private int height;
    private int requestedFps;
    private int textureId;
    private AtomicInteger framesInUse;
    private boolean firstFrame;

    CameraCapturer(Enumerator enumerator, int deviceIndex, CameraEventsHandler events) {
        this.enumerator = enumerator;
        this.deviceIndex = deviceIndex;
        this.events = events;
        List<Integer> zoomRatios = new ArrayList<>();
        for (int ratio = 100; ratio <= 400; ratio += 10) {
            zoomRatios.add(ratio);
        }
        this.parameters = new CameraParameters("off", "Auto", Arrays.asList("Auto", "Fixed"),
                zoomRatios, 0, 0, 0, 0, 0);
        this.cameraThread = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "CameraThread");
            t.setDaemon(true);
            thread = t;
            return t;
        });
    }

    void attach(VideoSource source) {
        this.source = source;
    }

    void detach(VideoSource source) {
        if (this.source == source) {
            this.source = null;
        }
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        onCameraThread(() -> open(width, height, framerate));
    }

    @Override
    public void stopCapture() throws InterruptedException {
        if (Thread.currentThread() == thread) {
            close();
            return;
        }
        try {
            Future<?> stopped = cameraThread.submit(this::close);
            stopped.get();
        } catch (RejectedExecutionException e) {
            // Disposed: nothing runs any more.
        } catch (ExecutionException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        onCameraThread(() -> {
            close();
            open(width, height, framerate);
        });
    }

    @Override
    public void dispose() {
        try {
            stopCapture();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        cameraThread.shutdown();
    }

    @Override
    public void setOrientation(boolean flipped, int rotation) {
        this.flipped = flipped;
        this.rotation = ((Math.round(rotation / 90f) * 90) % 360 + 360) % 360;
    }

    @Override
    public void switchCamera(CameraSwitchHandler handler) {
        onCameraThread(() -> {
            int other = 1 - deviceIndex;
            boolean running = ticker != null;
            close();
            deviceIndex = other;
            if (running) {
                open(width, height, requestedFps);
            }
            if (handler != null) {
                handler.onCameraSwitchDone(FRONT_FACING[other]);
            }
        });
    }

    @Override
    public void getCameraParameters(CameraParametersHandler handler) {
        onCameraThread(() -> handler.onCameraParameters(parameters.copy()));
    }

    @Override
    public void setCameraParameters(CameraParameters parameters) {
        CameraParameters copy = parameters.copy();
        onCameraThread(() -> this.parameters = copy);
    }

    private void onCameraThread(Runnable task) {
        try {
            cameraThread.execute(task);
        } catch (RejectedExecutionException e) {
            Log.w(TAG, "camera disposed");
        }
    }

    private void open(int requestedWidth, int requestedHeight, int fps) {
        if (ticker != null) {
            close();
        }
        String name = enumerator.names[deviceIndex];
        if (events != null) {
            events.onCameraOpening(name);
        }
        List<Size> sizes = new ArrayList<>();
        for (CaptureFormat format : enumerator.getSupportedFormats(name)) {
            sizes.add(new Size(format.width, format.height));
        }
        Size size = CameraEnumerationAndroid.getClosestSupportedSize(sizes, requestedWidth, requestedHeight);
        width = size.width;
        height = size.height;
        requestedFps = fps;
        if (parameters.getWidth() == 0 && parameters.getHeight() == 0) {
            parameters.setZoom(parameters.getZoom(), 0, 0, width, height);
        }
        byte[] plain = new byte[width * height * 3 / 2];
        Arrays.fill(plain, (byte) 0x80);
        textureId = TextureStore.create(width, height, plain);
        framesInUse = new AtomicInteger();
        firstFrame = true;
        int rate = Math.max(1, Math.min(MAX_FPS, fps));
        ticker = cameraThread.scheduleAtFixedRate(this::deliverFrame, 0, 1_000_000L / rate,
                TimeUnit.MICROSECONDS);
    }

    private void close() {
        if (ticker == null) {
            return;
        }
        ticker.cancel(false);
        ticker = null;
        TextureStore.delete(textureId);
        if (events != null) {
            events.onCameraClosed();
        }
    }

    private void deliverFrame() {
        VideoSource target = source;
        // Like a texture camera, no new frame comes while renderers still hold the previous one.
        if (target == null || framesInUse.get() > 0) {
            return;
        }
        int rotationDegree = rotation;
        float[] matrix = flipped
                ? new float[]{-1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 1, 0, 0, 1}
                : new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        boolean sideways = rotationDegree % 180 != 0;
        List<VideoRenderer> renderers = target.frameCaptured(sideways ? height : width,
                sideways ? width : height);
        if (firstFrame) {
            firstFrame = false;
            if (events != null) {
                events.onFirstFrameAvailable();
            }
        }
        framesInUse.set(renderers.size());
        for (VideoRenderer renderer : renderers) {
            VideoRenderer.I420Frame frame = new VideoRenderer.I420Frame(width, height,
                    rotationDegree, textureId, matrix.clone(), framesInUse);
            try {
                renderer.callbacks.renderFrame(frame);
            } catch (RuntimeException e) {
                Log.e(TAG, "renderFrame failed", e);
                VideoRenderer.renderFrameDone(frame);
            }
        }
    }
}
