// Stand-in for org.webrtc.voiceengine.WebRtcAudioRecord (old legacy WebRTC audio module, not served
// here), with the app's fork members: StaticInitRecording/StaticStartRecording/StaticStopRecording
// (AssertionError when already in that state) and SetCallback, whose callback gets 10 ms of 16-bit
// PCM at a time, read from android.media.AudioRecord on the recorder's own thread.
package org.webrtc.voiceengine;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Opens, starts and stops one shared android.media.AudioRecord through synchronized static calls
 * that must run in init, start, stop order, with init again before each later start. A failed init
 * leaves no record, so the next start throws an AssertionError. The record thread passes each full
 * 10 ms read to the static callback and paces itself to real time. Init, start and read failures
 * are logged and go to the error callback when one is set.
 */
public class WebRtcAudioRecord {
    private static final String TAG = "WebRtcAudioRecord";

    public interface Callback {
        void onData(ByteBuffer buffer, int bytesRead);
    }

    public enum AudioRecordStartErrorCode {
        AUDIO_RECORD_START_EXCEPTION, AUDIO_RECORD_START_STATE_MISMATCH
    }

    public interface WebRtcAudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String errorMessage);

        void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioRecordError(String errorMessage);
    }

    private static volatile WebRtcAudioRecordErrorCallback errorCallback;
    private static volatile Callback callback;
    private static AudioRecord audioRecord;
    private static ByteBuffer byteBuffer;
    private static int sampleRate;
    private static RecordThread recordThread;

    public static void setErrorCallback(WebRtcAudioRecordErrorCallback errorCallback) {
        WebRtcAudioRecord.errorCallback = errorCallback;
    }

    public static void SetCallback(Callback callback) {
        WebRtcAudioRecord.callback = callback;
    }

    /** Opens the AudioRecord for mono or stereo 16-bit PCM at sampleRate. */
    public static synchronized void StaticInitRecording(int sampleRate, int channels) {
        if (recordThread != null) {
            throw new AssertionError("InitRecording called while recording");
        }
        releaseAudioRecord();
        int channelConfig = channels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        byteBuffer = ByteBuffer.allocateDirect(channels * 2 * (sampleRate / 100));
        byteBuffer.order(ByteOrder.nativeOrder());
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        if (minBufferSize == AudioRecord.ERROR || minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            reportInitError("AudioRecord.getMinBufferSize failed: " + minBufferSize);
            return;
        }
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate,
                    channelConfig, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(2 * minBufferSize, byteBuffer.capacity()));
        } catch (IllegalArgumentException e) {
            reportInitError("AudioRecord ctor error: " + e.getMessage());
            return;
        }
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            releaseAudioRecord();
            reportInitError("Failed to create a new AudioRecord instance");
            return;
        }
        WebRtcAudioRecord.sampleRate = sampleRate;
    }

    public static synchronized void StaticStartRecording() {
        if (recordThread != null) {
            throw new AssertionError("StartRecording called while recording");
        }
        if (audioRecord == null) {
            throw new AssertionError("StartRecording called before InitRecording");
        }
        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            reportStartError(AudioRecordStartErrorCode.AUDIO_RECORD_START_EXCEPTION,
                    "AudioRecord.startRecording failed: " + e.getMessage());
            return;
        }
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            reportStartError(AudioRecordStartErrorCode.AUDIO_RECORD_START_STATE_MISMATCH,
                    "AudioRecord.startRecording failed - incorrect state: " + audioRecord.getRecordingState());
            return;
        }
        recordThread = new RecordThread(audioRecord, byteBuffer, sampleRate);
        recordThread.start();
    }

    /** Stops the recorder thread and releases the AudioRecord; InitRecording must run again before a start. */
    public static synchronized void StaticStopRecording() {
        if (recordThread == null) {
            throw new AssertionError("StopRecording called while not recording");
        }
        recordThread.stopThread();
        try {
            recordThread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        recordThread = null;
        releaseAudioRecord();
    }

    private static void releaseAudioRecord() {
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    private static void reportInitError(String message) {
        Log.e(TAG, "Init recording error: " + message);
        WebRtcAudioRecordErrorCallback cb = errorCallback;
        if (cb != null) {
            cb.onWebRtcAudioRecordInitError(message);
        }
    }

    private static void reportStartError(AudioRecordStartErrorCode code, String message) {
        Log.e(TAG, "Start recording error: " + code + ". " + message);
        WebRtcAudioRecordErrorCallback cb = errorCallback;
        if (cb != null) {
            cb.onWebRtcAudioRecordStartError(code, message);
        }
    }

    private static class RecordThread extends Thread {
        private final AudioRecord record;
        private final ByteBuffer buffer;
        private final int bytesPerSecond;
        private volatile boolean keepAlive = true;

        RecordThread(AudioRecord record, ByteBuffer buffer, int sampleRate) {
            super("AudioRecordThread");
            setDaemon(true);
            this.record = record;
            this.buffer = buffer;
            this.bytesPerSecond = buffer.capacity() * 100;
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            long startNanos = System.nanoTime();
            long bytesDelivered = 0;
            while (keepAlive) {
                buffer.clear();
                int bytesRead = record.read(buffer, buffer.capacity());
                if (bytesRead < 0) {
                    String message = "AudioRecord.read failed: " + bytesRead;
                    Log.e(TAG, message);
                    WebRtcAudioRecordErrorCallback cb = errorCallback;
                    if (cb != null) {
                        cb.onWebRtcAudioRecordError(message);
                    }
                    break;
                }
                if (bytesRead == buffer.capacity()) {
                    Callback cb = callback;
                    if (cb != null) {
                        // The PCM starts at 0 whatever position the read left behind.
                        buffer.position(0);
                        buffer.limit(bytesRead);
                        cb.onData(buffer, bytesRead);
                    }
                }
                // A source that answers at once is read no faster than real time.
                bytesDelivered += bytesRead;
                long dueNanos = startNanos + bytesDelivered * 1_000_000_000L / bytesPerSecond;
                long waitNanos = dueNanos - System.nanoTime();
                if (waitNanos > 0) {
                    try {
                        Thread.sleep(waitNanos / 1_000_000, (int) (waitNanos % 1_000_000));
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
            try {
                record.stop();
            } catch (IllegalStateException e) {
                Log.e(TAG, "AudioRecord.stop failed: " + e.getMessage());
            }
        }

        void stopThread() {
            keepAlive = false;
        }
    }
}
