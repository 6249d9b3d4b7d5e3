/*
 * The work is split between two threads. renderFrame runs on the render thread and owns
 * yuvConverter and frameBuffer, while plane, overlay, codec and snapshot work runs on a
 * single-thread executor, one task at a time in submission order. The busy flag guards that
 * hand-off: a frame is converted only when no earlier one is in flight, so frameBuffer is not
 * rewritten while the encoder thread reads it. Settings arrive through volatile fields from any
 * thread, and bitrate changes are also queued to the encoder thread. A recording runs
 * setRecordStart, then frames, then onMuxerStarted, then stopEncoding, and release ends
 * everything.
 */
package com.pelvoto.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.FaceDetector;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.YuvConverter;

/**
 * Records the camera frames MotionDetector hands it. Each frame is read as I420 with YuvConverter
 * on the render thread, gets the label and the timestamp drawn into its luma plane, and is encoded
 * as H.264 with MediaCodec on the encoder's own thread into the detector's muxer (RecorderListener).
 * While a frame is being encoded the detector's frame gate is closed, so the render thread waits.
 * It also writes the JPEG snapshots: the recording's snapshot at the path the detector names, and
 * every snapshot interval the camera's current picture, which is reported to the detector's
 * listener so the camera registers with it.
 */
class VideoEncoder {
    private static final String MIME_TYPE = "video/avc";
    /**
     * Also the face-check period: one check per 30 counted frames.
     */
    private static final int FRAME_RATE = 30;
    /**
     * 10 ms, in the microseconds MediaCodec's dequeue calls take; also the poll step of drain's
     * end-of-stream loop.
     */
    private static final long TIMEOUT_US = 10000;

    private final Context context;
    private final MotionDetector detector;
    private final ConditionVariable frameGate;
    /**
     * With a single thread, codec calls never overlap, and finishRecording runs after any frame
     * task already queued.
     */
    private final ExecutorService encoderThread = Executors.newSingleThreadExecutor();
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * SimpleDateFormat is not thread-safe; only drawOverlay on the encoder thread uses it.
     */
    private final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private volatile boolean labelEnabled;
    private volatile String watermark;
    private volatile boolean timestampEnabled;
    private volatile long startTime;
    private volatile int quality;
    private volatile int batteryLevel = 100;
    /**
     * Seconds, so 600 is ten minutes between camera snapshots.
     */
    private volatile int snapshotInterval = 600;
    private volatile boolean faceDetection = false;
    private volatile String snapshotPath = null;
    private volatile long recordStartNanos = 0;
    private volatile boolean recording = false;
    private volatile boolean muxerStarted = false;
    /**
     * Set on the render thread and cleared on the encoder thread when a frame task ends, so at
     * most one frame is in flight.
     */
    private volatile boolean busy = false;
    private volatile boolean released = false;

    // Render thread.
    private YuvConverter yuvConverter;
    private ByteBuffer frameBuffer;
    /**
     * 0 means no snapshot yet, which makes the first frame a snapshot.
     */
    private long lastSnapshotNanos = 0;

    // Encoder thread.
    private MediaCodec codec;
    private int codecWidth;
    private int codecHeight;
    /**
     * -1 until the muxer sink added this codec's track.
     */
    private int trackIndex = -1;
    private volatile boolean faceFound;
    /**
     * Counts only while face checks are pending, since the post-increment sits behind the
     * short-circuit tests.
     */
    private int frameCount;
    /**
     * Planar I420 copy of the current frame, read by the overlay, JPEG, face check and encoder.
     */
    private byte[] planes;
    /**
     * ARGB pixels of the rendered band, reused until text, width or band height change.
     */
    private int[] overlayMask;
    private String overlayText;
    private int overlayWidth;
    private int overlayHeight;

    VideoEncoder(Context context, MotionDetector detector, ConditionVariable frameGate, int width, int height,
                 boolean labelEnabled, String watermark, boolean timestampEnabled, long startTime, int quality) {
        this.context = context;
        this.detector = detector;
        this.frameGate = frameGate;
        this.labelEnabled = labelEnabled;
        this.watermark = watermark;
        this.timestampEnabled = timestampEnabled;
        this.startTime = startTime;
        this.quality = quality;
        Log.d("VideoEncoder", "preview " + width + "x" + height);
    }

    /**
     * Called on the render thread for every frame. Frames are taken while a recording runs and
     * whenever a camera snapshot is due; a frame arriving while the previous one is still being
     * encoded is skipped.
     */
    public void renderFrame(VideoRenderer.I420Frame frame) {
        // A busy encoder drops the frame rather than making the render thread wait.
        if (released || busy) {
            return;
        }
        final long frameNanos = System.nanoTime();
        // With the default 600 s, a frame 600,000,000,000 ns after the last snapshot is due; the
        // long literal keeps the product from overflowing int.
        final boolean snapshotDue = lastSnapshotNanos == 0
                || frameNanos - lastSnapshotNanos >= snapshotInterval * 1000000000L;
        if (!recording && !snapshotDue) {
            return;
        }
        if (snapshotDue) {
            lastSnapshotNanos = frameNanos;
        }

        // YuvConverter needs a stride that is a multiple of 8, as in MotionDetector.
        final int width = (frame.rotatedWidth() + 7) & ~7;
        // Height rounds down to even so rows pair up for the half-height chroma; with the width
        // rounding, 642x481 becomes 648x480.
        final int height = frame.rotatedHeight() & ~1;
        if (width <= 0 || height <= 0) {
            return;
        }
        // Y plus quarter-size U and V: 640x480 needs 460,800 bytes; a new buffer is allocated only
        // when that size changes.
        if (frameBuffer == null || frameBuffer.capacity() != width * height * 3 / 2) {
            frameBuffer = ByteBuffer.allocate(width * height * 3 / 2);
        }
        if (yuvConverter == null) {
            yuvConverter = new YuvConverter();
        }
        // The rotation is folded into the sampling matrix so the conversion reads the texture in
        // the orientation rotatedWidth and rotatedHeight describe.
        float[] samplingMatrix = RendererCommon.rotateTextureMatrix(frame.samplingMatrix, frame.rotationDegree);
        yuvConverter.convert(frameBuffer, width, height, width, frame.textureId, samplingMatrix);

        // Set only after conversion, so frames that returned early leave busy and the gate
        // untouched.
        busy = true;
        frameGate.close();
        try {
            encoderThread.execute(() -> {
                try {
                    processFrame(width, height, frameNanos, snapshotDue);
                } catch (RuntimeException e) {
                    Log.e("VideoEncoder", "frame failed: " + e);
                } finally {
                    // In finally so a throwing frame still reopens the gate and lets later frames
                    // in.
                    busy = false;
                    frameGate.open();
                }
            });
        } catch (RejectedExecutionException e) {
            // Released meanwhile.
            busy = false;
            // Without this the gate would stay closed after release.
            frameGate.open();
        }
    }

    private void processFrame(int width, int height, long frameNanos, boolean snapshotDue) {
        // The overlay goes into planes before any consumer, so snapshots, JPEGs and encoded frames
        // all carry it.
        toPlanar(frameBuffer.array(), width, height);
        drawOverlay(width, height);

        // Camera snapshots are taken whether or not a recording runs.
        if (snapshotDue) {
            writeCameraSnapshot(width, height);
        }
        if (!recording) {
            return;
        }
        // The first recorded frame sizes the codec; without an encoder the frame is dropped and
        // the next one retries.
        if (codec == null && !startCodec(width, height)) {
            return;
        }
        // A frame of another size (camera switched) cannot go into this recording.
        if (width != codecWidth || height != codecHeight) {
            return;
        }
        // Copying to a local and clearing the field writes each requested path once, from the
        // first frame that gets here.
        String path = snapshotPath;
        if (path != null) {
            snapshotPath = null;
            writeJpeg(new File(path), width, height);
        }
        // With detection on, counted frames 0, 30, 60 and so on are checked until one finds a
        // face.
        if (faceDetection && !faceFound && frameCount++ % FRAME_RATE == 0) {
            detectFace(width, height);
        }
        // The drain after queuing does not wait; it only moves output that is already ready.
        queueFrame(frameNanos);
        drain(false);
    }

    /**
     * Rewrites the converter's output (Y plane, then rows holding U and V side by side) as planar
     * I420: Y, U, V.
     */
    private void toPlanar(byte[] source, int width, int height) {
        // For 640x480: lumaSize 307,200 and each chroma plane 320x240 = 76,800, so V starts at
        // 384,000.
        int lumaSize = width * height;
        if (planes == null || planes.length != lumaSize * 3 / 2) {
            planes = new byte[lumaSize * 3 / 2];
        }
        System.arraycopy(source, 0, planes, 0, lumaSize);
        int half = width / 2;
        int chromaSize = half * (height / 2);
        // Each source chroma row is width bytes, U in the first half and V in the second; each
        // half moves to its own plane at half the stride.
        for (int row = 0; row < height / 2; row++) {
            System.arraycopy(source, lumaSize + row * width, planes, lumaSize + row * half, half);
            System.arraycopy(source, lumaSize + row * width + half, planes, lumaSize + chromaSize + row * half, half);
        }
    }

    /** Label on the left and timestamp on the right of a band at the bottom, in white. */
    private void drawOverlay(int width, int height) {
        String label = labelEnabled && watermark != null ? watermark : "";
        // startTime is subtracted from the wall clock, so the printed time shifts by that offset.
        String stamp = timestampEnabled ? timestampFormat.format(new Date(System.currentTimeMillis() - startTime)) : "";
        if (label.isEmpty() && stamp.isEmpty()) {
            return;
        }
        // 480 rows give 20 px text and a 30-row band; 10 px is the floor for small frames.
        int textSize = Math.max(10, height / 24);
        int bandHeight = textSize * 3 / 2;
        if (bandHeight > height) {
            return;
        }
        // The newline only keeps label and stamp apart in the cache key and is never drawn; the
        // stamp changes each second, so the band is redrawn about once a second.
        String text = label + "\n" + stamp;
        if (!text.equals(overlayText) || width != overlayWidth || bandHeight != overlayHeight) {
            Bitmap band = Bitmap.createBitmap(width, bandHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(band);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextSize(textSize);
            float baseline = textSize * 1.1f;
            canvas.drawText(label, textSize / 2f, baseline, paint);
            // Right-aligned so the stamp ends half a text size before the right edge.
            canvas.drawText(stamp, width - textSize / 2f - paint.measureText(stamp), baseline, paint);
            overlayMask = new int[width * bandHeight];
            band.getPixels(overlayMask, 0, width, 0, 0, width, bandHeight);
            band.recycle();
            overlayText = text;
            overlayWidth = width;
            overlayHeight = bandHeight;
        }
        int top = height - bandHeight;
        for (int i = 0; i < overlayMask.length; i++) {
            int alpha = overlayMask[i] >>> 24;
            if (alpha != 0) {
                // Mask index i maps to row top + i / width and column i % width of the Y plane.
                int index = (top + i / width) * width + i % width;
                int luma = planes[index] & 0xFF;
                // Only luma moves toward 235 by alpha: luma 35 at alpha 128 becomes 35 +
                // 200*128/255 = 135, and full alpha gives 235; chroma is left as it is.
                planes[index] = (byte) (luma + (235 - luma) * alpha / 255);
            }
        }
    }

    private boolean startCodec(int width, int height) {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        // Planar 4:2:0 matches the layout toPlanar writes into planes.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, currentBitrate());
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        // One key frame per second of video.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        try {
            codec = MediaCodec.createEncoderByType(MIME_TYPE);
        } catch (IOException e) {
            Log.e("VideoEncoder", "no " + MIME_TYPE + " encoder: " + e.getMessage());
            return false;
        }
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        codecWidth = width;
        codecHeight = height;
        // A new codec starts without a track and with a fresh face-check count.
        trackIndex = -1;
        frameCount = 0;
        return true;
    }

    private void queueFrame(long frameNanos) {
        // If no input buffer frees up within 10 ms, the frame is lost rather than blocking.
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) {
            return;
        }
        ByteBuffer input = codec.getInputBuffer(index);
        input.clear();
        int length = Math.min(planes.length, input.remaining());
        input.put(planes, 0, length);
        // Microseconds since setRecordStart: a frame 1.5 s after the start gets 1,500,000, and
        // frames stamped earlier clamp to 0.
        long presentationTimeUs = Math.max(0, (frameNanos - recordStartNanos) / 1000);
        codec.queueInputBuffer(index, 0, length, presentationTimeUs, 0);
    }

    /**
     * Moves encoded output to the muxer. The first output format adds the video track and asks
     * the detector to start the muxer; output before the muxer started is dropped. With
     * endOfStream it waits for the end-of-stream buffer and returns true when it came.
     */
    private boolean drain(boolean endOfStream) {
        // Only end-of-stream mode counts empty polls: 100 polls of 10 ms cap the wait at about one
        // second.
        int waits = 0;
        while (true) {
            int index = codec.dequeueOutputBuffer(bufferInfo, endOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || ++waits > 100) {
                    return false;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The track is added once per codec, and later format changes are ignored.
                if (trackIndex < 0) {
                    trackIndex = detector.addTrack(codec.getOutputFormat());
                    detector.requestMuxerStart();
                }
            } else if (index >= 0) {
                ByteBuffer output = codec.getOutputBuffer(index);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Codec config is not written as a sample; the muxer gets it through the
                    // format passed to addTrack.
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size > 0 && muxerStarted && trackIndex >= 0 && output != null) {
                    // Marks the sample's range on the buffer before writeSample reads it.
                    output.position(bufferInfo.offset);
                    output.limit(bufferInfo.offset + bufferInfo.size);
                    detector.writeSample(trackIndex, output, bufferInfo);
                }
                // Each buffer goes back to the codec, written or not, so the codec keeps free
                // output buffers.
                codec.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return true;
                }
            }
        }
    }

    /** Ends the recording: end of stream, codec released, and the muxer sink told it is closed. */
    private void finishRecording() {
        if (codec == null) {
            return;
        }
        // If no input buffer frees up within 10 ms, no end of stream is sent and the codec is
        // released as it is.
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index >= 0) {
            codec.queueInputBuffer(index, 0, 0, Math.max(0, (System.nanoTime() - recordStartNanos) / 1000),
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            drain(true);
        }
        // Read before releaseCodec resets trackIndex; the sink is closed only if this codec gave
        // it a track.
        boolean trackAdded = trackIndex >= 0;
        releaseCodec();
        if (trackAdded) {
            detector.close();
        }
    }

    private void releaseCodec() {
        if (codec == null) {
            return;
        }
        try {
            // A failed stop is only logged, and release still frees the codec.
            codec.stop();
        } catch (IllegalStateException e) {
            Log.e("VideoEncoder", "codec stop failed");
        }
        codec.release();
        codec = null;
        trackIndex = -1;
        // The next recording waits for its own onMuxerStarted.
        muxerStarted = false;
    }

    private int currentBitrate() {
        // Quality 1000 at battery 40 gives 400 kbps, which is 400,000 bps; quality 0 falls back to
        // 500 kbps.
        int kbps = quality > 0 ? quality : 500;
        int level = batteryLevel;
        if (level > 0 && level < 100) {
            kbps = kbps * level / 100;
        }
        // The floor is 1 kbps: quality 1 at 50 percent gives 0, which is raised to 1000 bps.
        return Math.max(1, kbps) * 1000;
    }

    private void applyBitrate() {
        // With no codec the new rate waits for startCodec, which also reads currentBitrate.
        MediaCodec current = codec;
        if (current == null) {
            return;
        }
        Bundle parameters = new Bundle();
        parameters.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, currentBitrate());
        current.setParameters(parameters);
    }

    private void onEncoderThread(Runnable task) {
        try {
            // After release shuts the executor down, new tasks are refused and only logged.
            encoderThread.execute(task);
        } catch (RejectedExecutionException e) {
            Log.d("VideoEncoder", "released");
        }
    }

    /** The camera snapshot: the current picture as "<installation id>.jpg", reported to the listener. */
    private void writeCameraSnapshot(int width, int height) {
        // The name is the same each time, so every interval overwrites the one file that
        // createFile returns.
        String name = ContextInitializer.getInstallationId(context) + ".jpg";
        try {
            File file = detector.storage.createFile(name);
            // The listener hears only of JPEGs whose compression succeeded.
            if (writeJpeg(file, width, height)) {
                detector.listener.onRecordingSaved(null, 0, name, file.length());
            }
        } catch (IOException e) {
            Log.e("VideoEncoder", "snapshot failed: " + e.getMessage());
        }
    }

    private boolean writeJpeg(File file, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(toArgb(width, height), width, height, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            Log.e("VideoEncoder", "jpeg failed: " + e.getMessage());
            return false;
        } finally {
            // Recycled whether or not the write worked.
            bitmap.recycle();
        }
    }

    private int[] toArgb(int width, int height) {
        int[] pixels = new int[width * height];
        int lumaSize = width * height;
        int half = width / 2;
        int chromaSize = half * (height / 2);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = planes[y * width + x] & 0xFF;
                // Each 2x2 block of luma shares the U and V sample at (y/2, x/2).
                int chroma = (y / 2) * half + x / 2;
                int u = (planes[lumaSize + chroma] & 0xFF) - 128;
                int v = (planes[lumaSize + chromaSize + chroma] & 0xFF) - 128;
                // Fixed point scaled by 1024: v = 100 adds 1436*100 >> 10 = 140, so luma 100 gives
                // red 240.
                int r = clamp(luma + (1436 * v >> 10));
                int g = clamp(luma - ((352 * u + 731 * v) >> 10));
                int b = clamp(luma + (1815 * u >> 10));
                pixels[y * width + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return pixels;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }

    /** Looks for a face in a grey copy of the frame; a face sends the detector's pending push. */
    private void detectFace(int width, int height) {
        // Scales down to about 320 columns: width 640 gives step 2 and a 320x240 grey image, and
        // width 648 gives step 3.
        int step = Math.max(1, (width + 319) / 320);
        // FaceDetector needs an even width.
        int faceWidth = (width / step) & ~1;
        int faceHeight = height / step;
        int[] grey = new int[faceWidth * faceHeight];
        for (int y = 0; y < faceHeight; y++) {
            for (int x = 0; x < faceWidth; x++) {
                int luma = planes[y * step * width + x * step] & 0xFF;
                grey[y * faceWidth + x] = 0xFF000000 | (luma << 16) | (luma << 8) | luma;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(grey, faceWidth, faceHeight, Bitmap.Config.ARGB_8888)
                .copy(Bitmap.Config.RGB_565, false);
        FaceDetector.Face[] faces = new FaceDetector.Face[1];
        int found = new FaceDetector(faceWidth, faceHeight, faces.length).findFaces(bitmap, faces);
        bitmap.recycle();
        if (found > 0) {
            Log.d("VideoEncoder", "face detected");
            // Ends further checks for this recording.
            faceFound = true;
            detector.onFaceDetected();
        }
    }

    public void setRecordStart(long startNanos) {
        // Both are written before recording turns true, so a thread that sees recording also sees
        // them.
        recordStartNanos = startNanos;
        faceFound = false;
        recording = true;
    }

    public void setSnapshotPath(String path) {
        snapshotPath = path;
    }

    public void setFaceDetection(boolean enabled) {
        faceDetection = enabled;
    }

    public void onMuxerStarted() {
        // Output is written from here on; the key frame request brings a sync frame soon after
        // writing starts.
        muxerStarted = true;
        requestKeyFrame();
    }

    public void requestKeyFrame() {
        // A local copy, because the encoder thread may set codec to null meanwhile.
        MediaCodec current = codec;
        if (current == null) {
            return;
        }
        Bundle parameters = new Bundle();
        parameters.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        try {
            current.setParameters(parameters);
        } catch (IllegalStateException e) {
            Log.d("VideoEncoder", "key frame request while the codec stops");
        }
    }

    public void stopEncoding() {
        // Cleared first so no new frame asks to be recorded.
        recording = false;
        onEncoderThread(this::finishRecording);
    }

    public void release() {
        recording = false;
        // Once released is set, renderFrame ignores frames; releaseCodec is queued before
        // shutdown, which still runs tasks already submitted.
        released = true;
        onEncoderThread(this::releaseCodec);
        encoderThread.shutdown();
        if (yuvConverter != null) {
            yuvConverter.release();
            yuvConverter = null;
        }
    }

    /** Shows the timestamp overlay (MotionDetector.setTimestampEnabled). */
    public void setTimestampEnabled(boolean timestampEnabled) {
        this.timestampEnabled = timestampEnabled;
    }

    /** Shows the label (pref label_enabled). */
    public void setLabelEnabled(boolean labelEnabled) {
        this.labelEnabled = labelEnabled;
    }

    public void setWatermark(String watermark) {
        this.watermark = watermark;
    }

    /** The offset the timestamp subtracts from the clock (local minus server time, ms). */
    public void setVideoStartTime(long startTime) {
        this.startTime = startTime;
    }

    /** Recording bitrate in kbps (pref recording_bitrate). */
    public void setQuality(int quality) {
        this.quality = quality;
        // Queued so the running codec picks up the new rate.
        onEncoderThread(this::applyBitrate);
    }

    /** Battery level in percent: below 100 the recording bitrate is scaled down by it. */
    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
        onEncoderThread(this::applyBitrate);
    }

    /** Seconds between camera snapshots (message camerasnapshot_interval). */
    public void setSnapshotInterval(int snapshotInterval) {
        // Takes effect at the next frame's due check; the snapshot clock is not reset.
        this.snapshotInterval = snapshotInterval;
    }

    /**
     * Frames arrive already turned by the capturer (WebRtcClient.setOrientation), so the display
     * state needs nothing more here.
     */
    public void setDisplay(boolean displaying, int orientation, int landscapeOrientation) {
    }
}
