/*
 * Detects motion and sound in a live WebRTC camera feed and records MP4 clips while activity
 * lasts. renderFrame runs on the renderer thread: it passes each frame to the video encoder and
 * copies three spaced, reduced-size I420 samples into frameSlots. Once all three slots are filled,
 * it queues motionTick on the single-thread worker. motionTick compares the samples and a short
 * audio level and decides when to open a clip (temp file, snapshot file, MediaMuxer, AudioEncoder)
 * and when to end it after five quiet ticks. Most setters store a value and queue its application
 * on the same worker, so they run in order with encoder changes. Disk cleanup runs on the separate
 * executor while a clip is recording.
 */
package com.pelvoto.vision;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.ConditionVariable;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.acra.ACRA;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.YuvConverter;
import org.webrtc.voiceengine.WebRtcAudioRecord;

import app.core.FrameCodec;
import app.core.WebRtcFactory;
import storage.RecordingStorage;
import storage.StorageFactory;

public class MotionDetector implements VideoRenderer.Callbacks, WebRtcAudioRecord.Callback, RecorderListener {

  /**
   * Three consecutive samples compared by motionEngine; only renderFrame writes them, and only
   * while frameIndex is below 3.
   */
  private final FrameSlot[] frameSlots;
  final Context context;
  final Listener listener;
  final RecordingStorage storage;
  final Runnable removeSnapshotTask;
  final Runnable clearPendingTask;
  /**
   * Single thread, so queued tasks run one at a time in submission order; blocking on its futures
   * from inside a task would deadlock.
   */
  final ExecutorService worker;
  private final String installationId;
  private final Runnable cleanupTask;
  /**
   * Starts open; renderFrame waits on it for up to 1000 ms per frame, stop() opens it, and the
   * encoder receives it too.
   */
  private final ConditionVariable frameGate;
  private final Runnable motionTask;
  Executor executor;
  ProximityChecker proximityChecker;
  SharedPreferences prefs;
  WebRtcFactory audioRecorder;
  WebRtcClient webRtcClient;
  FrameCodec motionEngine;
  /**
   * notifyPending and notified together ensure at most one onMotion call per clip, whether it
   * comes from motionTick or onFaceDetected.
   */
  boolean notifyPending;
  boolean notified;
  boolean motionNotified;
  private Bitmap motionZoneBitmap = null;
  AudioEncoder audioEncoder = null;
  private VideoEncoder videoEncoder = null;
  MediaMuxer muxer = null;
  /**
   * Counts requestMuxerStart calls; stop() queues one close() per counted request.
   */
  int muxerStartCount = 0;
  /**
   * nanoTime base of the current clip, passed with every audio buffer to the encoder.
   */
  long recordStartTime = 0;
  private long lastMotionNanos = 0;
  private long motionStartNanos = 0;
  private long startTime = 0;
  /**
   * Consecutive ticks without a trigger; reset by every triggering tick.
   */
  private int quietCount = 0;
  /**
   * -1 never matches a real frame size, so the first rendered frame always calls setSize.
   */
  private int frameWidth = -1;
  private int frameHeight = -1;
  int diskLimitPercent = 90;
  boolean muxerStarted = false;
  private boolean cleanupRunning = false;
  private boolean renderTimedOut = true;
  File tmpFile = null;
  File snapshotFile = null;
  String fileStamp = null;
  private boolean recording;
  private boolean detectionEnabled = true;
  private boolean labelEnabled = true;
  private String watermarkText = "CAMAPP\u2122";
  private boolean timestampEnabled = true;
  private int bitrate = 0;
  private long lastTriggerNanos = 0;
  long proximitySuppressNanos = 0;
  String lastRecordingName = null;
  final Object recordLock = new Object();
  private boolean audioRunning = false;
  private int audioSampleRate = -1;
  private int audioThreshold = 0;
  boolean soundDetected = false;
  private int audioCallbackCount = 0;
  /**
   * 32 bytes, read back as 16 shorts by computeAudioLevel.
   */
  private final byte[] audioHeader = new byte[32];
  private ByteBuffer motionZoneBuffer;
  private ByteOrder byteOrder;
  private boolean forceCleanup = false;
  private YuvConverter yuvConverter;
  private int frameIndex;
  /**
   * Stays at 0 or 1, so at most one motionTick is queued at a time.
   */
  private int motionTaskPending = 0;
  private boolean forceRecording = false;
  /**
   * Once latched, it blocks notifications and new triggers until a quiet close with an unstarted
   * muxer clears it.
   */
  boolean suppressed = false;
  /**
   * Emptied by clearPendingTask on whatever thread runs it.
   */
  final Vector<File> pendingDeletes = new Vector<>();

  public MotionDetector(Context context) {
    /* Setup Audio */
    WebRtcAudioRecord.SetCallback(this);

    this.context = context;
    // The context must implement Listener and must also be a CameraActivity; otherwise these casts
    // throw ClassCastException.
    listener = (Listener) context;

    installationId = ContextInitializer.getInstallationId(context);

    recording = false;
    frameSlots = new FrameSlot[3];
    frameSlots[0] = new FrameSlot();
    frameSlots[1] = new FrameSlot();
    frameSlots[2] = new FrameSlot();
    frameIndex = 0;

    // Initialize objects.
    ((CameraActivity) context).getActivityComponent().visit(this);
    worker = Executors.newSingleThreadExecutor();
    cleanupTask = createCleanupTask();
    motionTask = createMotionTask();
    storage = StorageFactory.create(context);
    // Created open, so rendering does not wait until an encoder closes the gate.
    frameGate = new ConditionVariable(true);
    removeSnapshotTask = this::deleteSnapshot;
    clearPendingTask = this::deletePending;
  }

  /**
   * Runs on the worker. A new VideoEncoder is built from the stored label, watermark, timestamp
   * and bitrate settings. audioRunning is set even when starting fails, so a failed start is not
   * retried until stopAudio clears it.
   */
  private void startAudio(long startTimeMillis) {
    if (audioRunning) {
      return;
    }

    videoEncoder = new VideoEncoder(this.context, this, frameGate,
      webRtcClient.getPreviewWidth(), webRtcClient.getPreviewHeight(),
      labelEnabled, watermarkText, timestampEnabled, startTimeMillis, bitrate);
    startTime = startTimeMillis;

    Log.d("MotionDetector", "startAudioThread");
    try {
      audioSampleRate = audioRecorder.getDefaultSampleRateHz();
      // The platform output rate replaces the recorder default only when no override is set and
      // the property exists.
      if (!audioRecorder.isDefaultSampleRateOverridden()) {
        // cheat a bit and read actual audio sample rate
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        String property = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        if (property != null) {
          audioSampleRate = Integer.parseInt(property);
        }
      }
      audioRecorder.initAudioRecording(audioSampleRate, 1);
      audioRecorder.startAudioRecording();
    } catch (ExecutionException | InterruptedException e) {
      Log.e("MotionDetector", "failed to start audio thread");
      e.printStackTrace();
      ACRA.getErrorReporter().handleException(null);
    }
    audioRunning = true;
  }

  /**
   * Runs on the worker. The first request only counts and returns; the second starts the muxer and
   * tells both encoders. The count is then clamped to 2.
   */
  private void startMuxer() {
    muxerStartCount++;
    Log.d("MotionDetector", "startMuxer request");
    if (muxerStartCount < 2) {
      return;
    }

    Log.d("MotionDetector", "start muxer");
    muxerStartCount = 2;
    muxerStarted = true;
    muxer.start();

    if (audioEncoder != null) {
      audioEncoder.markMuxerStarted();
    }

    if (videoEncoder != null) {
      videoEncoder.onMuxerStarted();
    }
  }

  /**
   * Runs on the worker. Opening frameGate releases a render thread blocked in block(). close()
   * only queues CloseTasks, so they run after this method returns, which is also after the
   * runnable.
   */
  private void stop(Runnable runnable) {
    Log.d("MotionDetector", "stop");
    if (audioEncoder != null) {
      Log.d("MotionDetector", "release - audioEncoder != null");
      audioEncoder.release();
      audioEncoder = null;
    }

    if (videoEncoder != null) {
      Log.d("MotionDetector", "release - videoEncoder != null");
      videoEncoder.release();
      videoEncoder = null;
    }
    frameGate.open();
    for (int i = 0; i < muxerStartCount; i++) {
      close();
    }

    if (yuvConverter != null) {
      yuvConverter.release();
      yuvConverter = null;
    }
    if (runnable != null) {
      runnable.run();
    }
  }

  private void applyTimestampEnabled(boolean enabled) {
    if (videoEncoder == null) {
      return;
    }
    videoEncoder.setTimestampEnabled(enabled);
  }

  /**
   * Runs on the worker. Only the alpha channel of the PNG named after the installation id is kept.
   * If the file is missing, empty or undecodable, or an IOException occurs, the zone is cleared
   * and zone filtering is skipped.
   */
  private void loadMotionZone() {
    File file;
    final String filename = installationId + "_motionzone.png";

    if (storage.fileExists(filename)) {
      try {
        file = storage.getFile(filename);
        if (file.length() > 0) {
          Bitmap zone;
          try (FileInputStream in = new FileInputStream(file)) {
            zone = BitmapFactory.decodeStream(in);
          }
          if (zone == null) {
            Log.d("MotionDetector", "unable to decode motionzone bitmap");
          } else {
            motionZoneBitmap = zone.extractAlpha();

            // This scales to the reduced size the frames are analysed at. Before the first frame
            // there is no size yet; setSize scales the kept bitmap then.
            if (frameWidth > 0) {
              updateZoneBitmap(reducedWidth(frameWidth, frameHeight), reducedHeight(frameWidth, frameHeight));
            }
            return;
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    motionZoneBitmap = null;
    motionZoneBuffer = null;
  }

  /**
   * loadZone is queued first, so on the single worker the zone is loaded before startAudio runs.
   */
  public void startAudioAsync(long startTimeMillis) {
    loadZone();
    worker.execute(() -> MotionDetector.this.startAudio(startTimeMillis));
  }

  /**
   * Runs on the calling thread, not the worker; the next startAudio creates a new VideoEncoder.
   */
  public void stopAudio() {
      if (audioRunning) {
        Log.d("MotionDetector", "stopAudioThread");
        try {
          audioRecorder.stopAudioRecording();
        } catch (ExecutionException e) {
          e.printStackTrace();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        audioRunning = false;
      }
  }

  /**
   * The stored value is used by the next VideoEncoder; the queued call updates the current one.
   */
  public void setTimestampEnabled(boolean enabled) {
    timestampEnabled = enabled;
    worker.execute(() -> MotionDetector.this.applyTimestampEnabled(enabled));
  }

  private void setVideoStartTime(long startTimeMillis) {
    if (videoEncoder == null) {
      return;
    }
    videoEncoder.setVideoStartTime(startTimeMillis);
  }

  /**
   * startTime also sets the base for the file stamp computed in motionTick.
   */
  public void setRecordStart(long startTimeMillis) {
    startTime = startTimeMillis;
    worker.execute(() -> MotionDetector.this.setVideoStartTime(startTimeMillis));
  }

  /**
   * Reads videoEncoder directly on the caller's thread instead of queuing, so the request can race
   * with stop(); the catch absorbs that.
   */
  public void requestKeyFrame() {
    try {
      if (videoEncoder != null) {
        videoEncoder.requestKeyFrame();
      }
    } catch (NullPointerException e) {
      /* do nothing */
    }
  }

  @Override
  public void onFaceDetected() {
    motionNotified = true;
    if (notifyPending && !notified && !suppressed) {
      listener.onMotion(false);
      notified = true;
    }
  }

  @Override
  public int addTrack(final MediaFormat format) {
    FutureTask<Integer> futureTask = new FutureTask<>(new Callable<Integer>() {
      @Override
      public Integer call() {
        synchronized (this) {
          if (muxer == null) {
            return -1;
          }
          return muxer.addTrack(format);
        }
      }
    });
    worker.execute(futureTask);
    try {
      return futureTask.get();
    } catch (InterruptedException | ExecutionException e) {
      e.printStackTrace();
    }
    return -1;
  }

  @Override
  public synchronized void writeSample(int track, ByteBuffer buffer, MediaCodec.BufferInfo info) {
    MediaMuxer muxer = this.muxer;
    if (muxer == null) {
      return;
    }
    muxer.writeSampleData(track, buffer, info);
  }

  @Override
  public void close() {
    worker.execute(new CloseTask(this));
  }

  @Override
  public void requestMuxerStart() {
    worker.execute(() -> MotionDetector.this.startMuxer());
  }

  /**
   * Full HD in either orientation is halved, then the width is rounded up to a multiple of 8. For
   * example, 1080x1920 gives 540, which becomes 544; 1920x1080 gives 960, which stays 960;
   * 1280x720 stays 1280.
   */
  private int reducedWidth(int width, int height) {
    // Full HD frames are analysed at half resolution.
    if ((width == 1920 && height == 1080) || (width == 1080 && height == 1920)) {
      width /= 2;
    }
    int mod = width % 8;
    width += (8 - mod) % 8;
    return width;
  }

  /**
   * Only halved for Full HD, never rounded. For example, 1080x1920 gives 960.
   */
  private int reducedHeight(int width, int height) {
    if ((width == 1920 && height == 1080) || (width == 1080 && height == 1920)) {
      height /= 2;
    }
    return height;
  }

  /* I420 buffer size is width * height * 3 / 2:
  ** a full-size Y plane plus U and V planes of a quarter size each.
  */
  private void setSize(int width, int height) {
    // Called on the render thread, which waits until the worker has rescaled the zone. For
    // example, 1080x1920 reduces to 544x960, giving 544*3*960/2 = 783360 bytes per slot.
    frameWidth = width;
    frameHeight = height;
    int reducedWidth = reducedWidth(width, height);
    int reducedHeight = reducedHeight(width, height);
    try {
      worker.submit(() -> {
        updateZoneBitmap(reducedWidth, reducedHeight);
      }).get();
    } catch (InterruptedException | ExecutionException e) {
      e.printStackTrace();
      Log.e("MotionDetector", "setSize: interrupted");
    }

    Log.i("MotionDetector", "setSize: width " + frameWidth + " height " + frameHeight);
    Log.i("MotionDetector", "reducedSize: width " + reducedWidth + " height " + reducedHeight);
    frameSlots[0].buffer = ByteBuffer.allocate(reducedWidth * 3 * reducedHeight / 2);
    frameSlots[1].buffer = ByteBuffer.allocate(reducedWidth * 3 * reducedHeight / 2);
    frameSlots[2].buffer = ByteBuffer.allocate(reducedWidth * 3 * reducedHeight / 2);

    // Skip 180 frames before the first sample, then 3 frames between samples.
    frameSlots[0].skipFrames = 180;
    frameSlots[1].skipFrames = 3;
    frameSlots[2].skipFrames = 3;
  }

  /**
   * Nearest-neighbour scaling to the analysed size. The buffer is sized from the scaled bitmap's
   * byte count and is handed to processFrameWithAlpha.
   */
  private void updateZoneBitmap(int reducedWidth, int reducedHeight) {
    if (motionZoneBitmap == null) {
      return;
    }
    final Bitmap zone = Bitmap.createScaledBitmap(motionZoneBitmap, reducedWidth, reducedHeight, false);
    motionZoneBuffer = ByteBuffer.allocate(zone.getByteCount());
    zone.copyPixelsToBuffer(motionZoneBuffer);
  }

  /**
   * Returns the mean magnitude of the 16 samples, in the buffer's byte order as recorded by
   * onData. For example, 16 samples of +/-100 sum to 1600, giving 100.
   */
  private int computeAudioLevel() {
    final ByteBuffer wrapper = ByteBuffer.wrap(audioHeader);
    wrapper.order(byteOrder);
    // Sums the magnitudes of the 16 shorts copied in onData. getShort takes a byte index, so
    // sample i is read at byte 2*i.
    int envelopeAmplitude = Math.abs(wrapper.getShort(0)) +
      Math.abs(wrapper.getShort(2)) +
      Math.abs(wrapper.getShort(4)) +
      Math.abs(wrapper.getShort(6)) +
      Math.abs(wrapper.getShort(8)) +
      Math.abs(wrapper.getShort(10)) +
      Math.abs(wrapper.getShort(12)) +
      Math.abs(wrapper.getShort(14)) +
      Math.abs(wrapper.getShort(16)) +
      Math.abs(wrapper.getShort(18)) +
      Math.abs(wrapper.getShort(20)) +
      Math.abs(wrapper.getShort(22)) +
      Math.abs(wrapper.getShort(24)) +
      Math.abs(wrapper.getShort(26)) +
      Math.abs(wrapper.getShort(28)) +
      Math.abs(wrapper.getShort(30));
    return envelopeAmplitude / 16;
  }

  @Override
  public void onData(ByteBuffer buffer, int bytesRead) {
    // The modulo keeps the counter in 0..49, so the header is refreshed on the 1st, 51st, 101st...
    // callback. The buffer needs at least 32 bytes remaining at that moment.
    audioCallbackCount %= 50;
    if (audioCallbackCount == 0) {
      final int position = buffer.position();
      buffer.get(audioHeader);
      // Restores the position so the encoder still receives the whole buffer.
      buffer.position(position);
      byteOrder = buffer.order();
    }
    audioCallbackCount++;
    // Local copy, because motionTick can null the field on the worker between the check and the
    // call.
    AudioEncoder audioEncoder = this.audioEncoder;
    if (audioEncoder != null) {
      try {
        audioEncoder.encode(buffer, bytesRead, recordStartTime);
      } catch (IllegalStateException e) {
        Log.e("MotionDetector", "audiocapture exception: " + e.getMessage());
      } catch (NullPointerException e) {
        Log.d("MotionDetector", "audiocapture exception: " + e.getMessage());
      }
    }
  }

  /**
   * cleanupRunning keeps at most one cleanup queued or running; cleanupOldRecordings resets it in
   * its finally block.
   */
  private void scheduleCleanup() {
    if (cleanupRunning) {
      return;
    }

    cleanupRunning = true;
    executor.execute(cleanupTask);
  }

  private void applyBatteryLevel(final int batteryLevel) {
    if (videoEncoder == null) {
      return;
    }
    videoEncoder.setBatteryLevel(batteryLevel);
  }

  /**
   * The stored bitrate is used when the next VideoEncoder is built in startAudio.
   */
  public void setQuality(final int bitrate) {
    this.bitrate = bitrate;
    worker.execute(() -> MotionDetector.this.applyQuality(bitrate));
  }

  private void applyQuality(int bitrate) {
    if (videoEncoder == null) {
      return;
    }
    videoEncoder.setQuality(bitrate);
  }

  /**
   * Not stored, so it reaches only the encoder that exists when the task runs.
   */
  public void setBatteryLevel(final int batteryLevel) {
    worker.execute(() -> MotionDetector.this.applyBatteryLevel(batteryLevel));
  }

  /**
   * Not stored either; a later VideoEncoder does not receive it.
   */
  public void setSnapshotInterval(final int seconds) {
    worker.execute(() -> MotionDetector.this.applySnapshotInterval(seconds));
  }

  private void applySnapshotInterval(int seconds) {
    if (videoEncoder == null) {
      return;
    }
    videoEncoder.setSnapshotInterval(seconds);
  }

  /**
   * Read directly by the render thread and the worker, without queuing.
   */
  public void setDetectionEnabled(boolean enabled) {
    detectionEnabled = enabled;
  }

  public void setLabelEnabled(final boolean enabled) {
    labelEnabled = enabled;
    worker.execute(() -> MotionDetector.this.applyLabelEnabled(enabled));
  }

  public void setWatermark(final String watermark) {
    watermarkText = watermark;
    worker.execute(() -> MotionDetector.this.applyWatermark(watermark));
  }

  private void applyLabelEnabled(boolean enabled) {
    if (videoEncoder == null) {
      return;
    }
    videoEncoder.setLabelEnabled(enabled);
  }

  private void applyWatermark(String watermark) {
      if (videoEncoder == null) {
          return;
      }
      videoEncoder.setWatermark(watermark);
  }

  /**
   * Filter for listFiles: any .mp4 except the clip being written. The dir argument is unused.
   */
  private boolean isOldRecording(File dir, String name) {
    return name.toLowerCase(Locale.US).endsWith(".mp4") && !name.equals(tmpFile.getName());
  }

  private static int compareModified(File f1, File f2) {
    return Long.compare(f1.lastModified(), f2.lastModified());
  }

  /* When the disk is near its limit, remove the oldest recordings.
   * Recordings are sorted by modification time, oldest first.
   */
  private void cleanupOldRecordings() {
    try {
      long freeMegabytes = storage.getCapacity() / (1024 * 1024);
      Log.i("MotionDetector", "disk (mbyte) used: " + storage.getUsedPercent() + "% total: " + freeMegabytes);

      // Remove the oldest recording.
      if (storage.getUsedPercent() >= diskLimitPercent || forceCleanup) {
        Log.i("MotionDetector", "removing old recordings");
        File[] recordingList = storage.listFiles(this::isOldRecording);

        Log.d("MotionDetector", "start sort sync");
        Arrays.sort(recordingList, MotionDetector::compareModified);
        Log.d("MotionDetector", "end sort sync");

        // Example: "/rec/A_B_C.mp4" is cut to "/rec/A_B", then to "/rec/A", giving the snapshot
        // "/rec/A_<installation id>.jpg".
        for (File file : recordingList) {
          // The snapshot name is found by cutting the recording path at its last two underscores
          // and then adding "_", the installation id and ".jpg". A path with fewer underscores is cut
          // at its start, giving "_<installation id>.jpg", which is no snapshot.
          String snapshotName = file.getAbsolutePath()
            .substring(0, Math.max(0, file.getAbsolutePath()
              .lastIndexOf("_")));
          snapshotName = snapshotName.substring(0, Math.max(0, snapshotName.lastIndexOf("_"))) + "_" + installationId + ".jpg";
          File snapshot = new File(snapshotName);

          synchronized (recordLock) {
            // The most recently saved recording, named under recordLock, is never deleted here.
            if (lastRecordingName != null && lastRecordingName.equals(file.getName())) {
              Log.d("MotionDetector", "skip file " + file.getName());
              Log.d("MotionDetector", "skip snapshot " + snapshot.getName());
              continue;
            }
          }
          listener.onFileDeleted(file.getName(), file.length());
          Log.i("MotionDetector", "delete file " + file.getName());
          storage.deleteFile(file.getName());

          Log.i("MotionDetector", "delete snapshot " + snapshot.getName());
          storage.deleteFile(snapshot.getName());

          // Check disk limit again
          if (!forceCleanup && storage.getUsedPercent() + 10 < diskLimitPercent) {
            Log.i("MotionDetector", "more than 10% disk freed");
            break;
          }
        }
      }
    } finally {
      cleanupRunning = false;
      forceCleanup = false;
    }
  }

  private Runnable createCleanupTask() {
    return this::cleanupOldRecordings;
  }

  private Runnable createMotionTask() {
    return this::motionTick;
  }

  /**
   * Runs on the worker after three slots are filled. Preferences are read on every tick. A tick
   * triggers when there is motion or sound within the maximum length, while a clip is inside its
   * tail period, or when recording is forced. The first trigger with no open clip opens one; once
   * a clip is recording, five quiet ticks in a row end it.
   */
  private void motionTick() {
    boolean detectionInZone;

    if (motionTaskPending > 0) {
      motionTaskPending--;
    }

    audioThreshold = prefs.getInt("audio_sensitivity", 0);
    final int sensitivity = prefs.getInt("motion_sensitivity", 10);

    // We multiply by 1,000,000,000, as time is in nano seconds.
    long recordingLengthNanos = prefs.getInt("recording_length", 60) * 1000000000L;
    // Hard limit: the longer of the recording length and 600 seconds.
    long maxMotionNanos = Math.max(recordingLengthNanos, 600 * 1000000000L);

    // While a clip's duration is under this tail, ticks count as active even without detection.
    long motionTailNanos = (recordingLengthNanos > 10 * 1000000000L) ? recordingLengthNanos - (10 * 1000000000L) : 0;
    long motionDurationNanos = System.nanoTime() - motionStartNanos;

    int audioEnvelope = 0;
    boolean detection = false;
    boolean audioDetection = false;
    // Forced recording skips analysis, so detection and audioDetection stay false.
    if (detectionEnabled && !forceRecording) {
      audioEnvelope = computeAudioLevel();
      detection = motionEngine.processFrame(sensitivity, frameSlots[0].buffer, frameSlots[1].buffer, frameSlots[2].buffer);
      // Threshold 0 disables sound detection. Higher thresholds lower the level needed: threshold
      // 30 requires an envelope above about 1.1^100, roughly 13780.
      audioDetection = audioThreshold > 0 && audioEnvelope > (int) Math.pow(1.1f, 130 - audioThreshold);
      if (detection && prefs.getBoolean("motion_zone", false) && motionZoneBuffer != null) {
        // The alpha-masked pass runs only when the plain pass already found motion, and its result
        // replaces it.
        detectionInZone = motionEngine.processFrameWithAlpha(sensitivity, frameSlots[0].buffer, frameSlots[1].buffer, frameSlots[2].buffer, motionZoneBuffer);
        // detection will be false when motion zone is used, if no motion in zone
        detection = detectionInZone;
        Log.d("MotionDetector", "detectionInZone " + detectionInZone);
      }
    }

    final boolean lowLightDetection = prefs.getBoolean("lowlight_detection", false);
    if (lowLightDetection) {
      // With the low-light option on, sound counts only while the activity reports low light.
      audioDetection = audioDetection && ((CameraActivity) context).isLowLight();
    }
    // Forced recording latches suppression until its clip is closed (named "manual") or dropped, so
    // after record is switched off no push is sent and the clip ends on quiet ticks, without a tail.
    if (suppressed || forceRecording) {
      suppressed = true;
    }

    boolean maxLengthReached = recording && motionDurationNanos >= maxMotionNanos;
    if (((detection || audioDetection) && !maxLengthReached && !suppressed)
      || (!suppressed && recording && motionDurationNanos < motionTailNanos)
      || (forceRecording && !maxLengthReached)) {

      this.motionEngine.logMotionPixels();
      Log.d("MotionDetector", "audioEnvelope: " + audioEnvelope + " sensitivity: " + (int) Math.pow(1.1f, 130 - audioThreshold));
      if (!audioRunning) {
        Log.d("MotionDetector", "audioRecording: " + audioRunning);
      }

      // Keep detecting objects if there is already a positive detection.
      boolean faceDetectionEnabled = prefs.getBoolean("face_detection", false);
      if (faceDetectionEnabled) {
        // With face detection, sound seen at any triggering tick stays remembered. Without it, a
        // new clip treats the trigger as sound when no motion was detected.
        soundDetected = soundDetected || audioDetection;
      } else if (!recording) {
        soundDetected = !detection;
      }

      lastMotionNanos = System.nanoTime();
      // Only at least five consecutive non-triggering ticks can end the clip.
      quietCount = 0;

      // If start of recording and gone 5 seconds since the last trigger.
      if (audioEncoder == null && videoEncoder != null && lastMotionNanos - lastTriggerNanos > 5000000000L) {
        Log.d("MotionDetector", "Motion - start recording ");

        boolean proximityCheckEnabled = prefs.getBoolean("proximity", false);
        // True when more than 30 minutes (1800 s) have passed since proximity last cancelled a
        // push.
        boolean proximitySeenRecently = System.nanoTime() - proximitySuppressNanos > (60L * 30L) * 1000000000L;
        String flashMode = prefs.getString("flash", "Off");

        if (!proximityCheckEnabled || proximitySeenRecently) {
          // Turn flash on if set, or in auto mode when light is low.
          if (flashMode.equals("On") || (flashMode.equals("Auto") && ((CameraActivity) context).isLowLight())) {
            markTrigger();

            if (!webRtcClient.setFlashMode("torch")) {
              Log.d("MotionDetector", "setFlashMode torch failed");
            }
          }
        }

        if (!recording) {
          motionStartNanos = lastMotionNanos;
        }

        recording = true;
        motionNotified = false;

        final Date now = new Date();
        // The stamp formats the milliseconds elapsed since startTime, not the wall clock.
        final long recordingTime = now.getTime() - startTime;
        fileStamp = EventRecord.DATE_FORMAT.format(new Date(recordingTime));

        try {
          // Each clip is written to tmp.mp4; the snapshot gets its final stamped name at once.
          tmpFile = storage.createFile("tmp.mp4");
          snapshotFile = storage.createFile(fileStamp + "_" + installationId + ".jpg");
        } catch (IOException e) {
          Log.e("MotionDetector", "failed to create file");
          e.printStackTrace();
          ACRA.getErrorReporter().handleException(null);
        }
        videoEncoder.setSnapshotPath(snapshotFile.getAbsolutePath());

        try {
          Log.d("MotionDetector", "use file: " + tmpFile.getAbsolutePath());
          muxer = new MediaMuxer(tmpFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
          Log.e("MotionDetector", "failed to create muxer");
          e.printStackTrace();
          ACRA.getErrorReporter().handleException(null);
        }

        videoEncoder.setFaceDetection(faceDetectionEnabled);

        // Set the start time before creating the audio encoder.
        recordStartTime = System.nanoTime();

        videoEncoder.setRecordStart(recordStartTime);
        audioEncoder = new AudioEncoder(this, audioSampleRate);

        // Push Notification
        notifyPending = true;
        notified = false;

        // Scans the subnet and stops at the first reachable address. A hit cancels this clip's
        // push and sets the time used for the 30-minute check above.
        if (proximityCheckEnabled) {
          proximityChecker.scanSubnet();
          proximitySeenRecently = false;
          for (final String macAddress : ((CameraActivity) context).getMacAddresses()) {
            Log.d("MotionDetector", "test mac: " + macAddress);
            if (proximityChecker.isMacReachable(macAddress)) {
              proximitySeenRecently = true;
              break;
            }
          }

          if (proximitySeenRecently) {
            Log.d("MotionDetector", "camera proximity - no push notification");
            proximitySuppressNanos = System.nanoTime();
            notifyPending = false;
          }
        }
        // Notify now unless face detection still has to confirm the motion.
        if (notifyPending && (!faceDetectionEnabled || soundDetected) && !suppressed) {
          listener.onMotion(soundDetected);
          notified = true;
        }
      }
    } else {
      quietCount++;
      if (recording) {
        // Five quiet ticks in a row are needed to end a recording.
        if (quietCount < 5) {
          // Pushing lastMotionNanos forward makes renderFrame skip analysis for 2 s, so the quiet
          // ticks that end a clip are spread out.
          lastMotionNanos = System.nanoTime();
        } else {
          // Activity stopped.
          recording = false;
          motionStartNanos = 0;

          // If the muxer never started, no callback will close it: it is stopped and released here
          // under the lock used by writeSample, both files are deleted, and per-clip state is
          // reset.
          if (!muxerStarted) {
            Log.d("MotionDetector", "muxer not started - don't wait for callback");
            try {
              synchronized (this) {
                try {
                  muxer.stop();
                } finally {
                  muxer.release();
                }
              }
            } catch (IllegalStateException e) {
              Log.e("MotionDetector", "failed to stop muxer");
              e.printStackTrace();
              ACRA.getErrorReporter().handleException(null);
            }
            tmpFile.delete();
            snapshotFile.delete();
            audioEncoder = null;
            soundDetected = false;
            muxer = null;
            suppressed = false;
          }

          // Only reached with an open encoder when the muxer has started; this signals the end of
          // the clip.
          if (audioEncoder != null) {
            Log.d("MotionDetector", "no motion - stop audioencoder");
            audioEncoder.signalEndOfStream();
          }
          if (videoEncoder != null) {
            Log.d("MotionDetector", "no motion - stop videoencoder");
            videoEncoder.stopEncoding();
          }
        }
      }
    }

    // Checks disk usage on every tick of a recording clip.
    if (recording && videoEncoder != null) {
      scheduleCleanup();
    }

    // Reset for next capture.
    frameSlots[0].skipFrames = 0;
    frameSlots[1].skipFrames = 3;
    frameSlots[2].skipFrames = 3;
    frameIndex = 0;
  }

  // This method is called many times a second.
  @Override
  public void renderFrame(org.webrtc.VideoRenderer.I420Frame frame) {
    try {
      final long renderTimeNs = System.nanoTime();

      // Called for every frame, before any size or encoder check.
      listener.onFrame(renderTimeNs);

      // Initialise required buffers
      if (frame.rotatedWidth() != frameWidth || frame.rotatedHeight() != frameHeight) {
        // Blocks this thread until the worker has rescaled the zone.
        setSize(frame.rotatedWidth(), frame.rotatedHeight());
      }

      // Without an encoder the frame is only released.
      VideoEncoder videoEncoder = this.videoEncoder;
      if (videoEncoder == null) {
        VideoRenderer.renderFrameDone(frame);
        return;
      }

      // Pass the frame to the encoder.
      videoEncoder.renderFrame(frame);

      // Analyse frames unless a recording saw motion in the last 2 seconds,
      // or always while recording is forced or notifications are suppressed.
      boolean recentMotion = recording && (renderTimeNs - lastMotionNanos) < 2 * 1000000000L;
      // Forced or suppressed mode still cycles the slots, so motionTick keeps running, but frames
      // are neither skipped nor converted.
      if ((detectionEnabled && !recentMotion) || forceRecording || suppressed) {
        // Handle write to frameSlots (within this thread to prevent data raciness).
        if (frameIndex < 3) {
          if (frameSlots[frameIndex].skipFrames > 0 && !forceRecording && !suppressed) {
            frameSlots[frameIndex].skipFrames--;
          } else {
            // Create instance of YUV image converter.
            if (yuvConverter == null) {
              yuvConverter = new YuvConverter();
            }

            float[] samplingMatrix = RendererCommon.rotateTextureMatrix(frame.samplingMatrix, frame.rotationDegree);
            // Copy the rotated texture into the slot as I420.
            if (!forceRecording && !suppressed) {
              yuvConverter.convert(frameSlots[frameIndex].buffer, reducedWidth(frame.rotatedWidth(), frame.rotatedHeight()), reducedHeight(frame.rotatedWidth(), frame.rotatedHeight()),
                reducedWidth(frame.rotatedWidth(), frame.rotatedHeight()), frame.textureId, samplingMatrix);
            }

            // Move onto next frameSlot
            if (frameIndex == 2) {
              frameIndex = 3;
              // motionTaskPending keeps at most one motion task queued at a time.
              if (motionTaskPending < 1) {
                motionTaskPending++;
                worker.execute(motionTask);
              }
            } else {
              frameIndex = (frameIndex + 1) % 3;
            }
          }
        }
      }

      // Waits up to 1 s for the gate. After a timeout, the next successful wait logs a warning
      // once; the flag starts true, so the first successful wait also logs it.
      if (!frameGate.block(1000)) {
        renderTimedOut = true;
      } else if (renderTimedOut) {
        Log.w("MotionDetector", "renderCondition timeout");
        renderTimedOut = false;
      }
    } catch (Exception e) {
      Log.e("MotionDetector", "Motiondetection java exception in webrtc thread");
      Log.e("MotionDetector", "width " + frame.rotatedWidth() + " height " + frame.rotatedHeight());
      e.printStackTrace();
      ACRA.getErrorReporter().handleException(null);
    }
    VideoRenderer.renderFrameDone(frame);
  }

  public void setForceRecording(boolean forceRecording) {
    this.forceRecording = forceRecording;
  }

  /**
   * Parsed as (detectionEnabled && both encoders present) || forceRecording.
   */
  public boolean isRecording() {
    return detectionEnabled && audioEncoder != null && videoEncoder != null || forceRecording;
  }

  public void setDisplay(boolean displaying, int orientation, int landscapeOrientation) {
    worker.execute(() -> MotionDetector.this.applyDisplay(displaying, orientation, landscapeOrientation));
  }

  private void deleteSnapshot() {
    if (snapshotFile == null) {
      return;
    }
    snapshotFile.delete();
  }

  /**
   * Queued on the worker behind any pending settings; the returned future is not used.
   */
  public void stopRecording(final Runnable runnable) {
    worker.submit(() -> MotionDetector.this.stop(runnable));
  }

  /**
   * Deletes every queued file; deletion failures are ignored and the list is cleared anyway.
   */
  private void deletePending() {
    Iterator<File> it = pendingDeletes.iterator();
    while (it.hasNext()) {
      File file = it.next();
      file.delete();
    }
    pendingDeletes.clear();
  }

  private void applyDisplay(boolean displaying, int orientation, int landscapeOrientation) {
    if (videoEncoder == null) {
      return;
    }

    videoEncoder.setDisplay(displaying, orientation, landscapeOrientation);
  }

  /**
   * Resets the 5-second gap that motionTick requires before opening a new clip.
   */
  public void markTrigger() {
    lastTriggerNanos = System.nanoTime();
  }

  /**
   * buffer holds one reduced I420 sample; skipFrames counts the frames still to pass before the
   * slot takes one.
   */
  private class FrameSlot {
    ByteBuffer buffer;
    int skipFrames;
  }

  /**
   * Queued, so it runs in order with startAudio and with any updateZoneBitmap calls.
   */
  public void loadZone() {
    worker.execute(() -> loadMotionZone());
  }

  /**
   * Implemented by the context passed to the constructor; onMotion and onFrame are called from
   * different threads.
   */
  public interface Listener {
    void onMotion(boolean soundDetected);

    void onFrame(long renderTimeNanos);

    void onRecordingSaved(String fileName, long fileLength, String snapshotName, long snapshotLength);

    void onFileDeleted(String name, long length);
  }
}
