package com.pelvoto.vision;

import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;

/**
 * Runs on the detector's worker each time an encoder closes its track (and, when the detector
 * stops, once per muxer start request). The last one finishes the recording: the muxer is stopped
 * and released, tmp.mp4 is renamed to "<stamp>_<installation id>_<trigger>.mp4" (the name of its
 * snapshot plus the trigger: motion, sound or manual) and the saved recording is reported to the
 * listener. A recording whose muxer never started or holds nothing is deleted with its snapshot.
 */
class CloseTask implements Runnable {
    private final MotionDetector detector;

    CloseTask(MotionDetector detector) {
        this.detector = detector;
    }

    @Override
    public void run() {
        // Each close decrements the count. Only the call that brings it to zero or below goes on
        // to finish the recording.
        if (--detector.muxerStartCount > 0) {
            return;
        }
        // Extra closes can drive the count below zero; resetting it lets the next recording count
        // from zero.
        detector.muxerStartCount = 0;

        MediaMuxer muxer;
        boolean saved = false;
        // The detector's lock is the one writeSample holds, so no sample is written meanwhile.
        synchronized (detector) {
            muxer = detector.muxer;
            if (muxer != null) {
                try {
                    // Only a started muxer is stopped. A stop that throws still leaves the muxer
                    // released below.
                    if (detector.muxerStarted) {
                        muxer.stop();
                        saved = true;
                    }
                } catch (IllegalStateException e) {
                    Log.e("CloseTask", "failed to stop muxer");
                }
                // Released whether stop succeeded or not.
                muxer.release();
            }
            detector.muxer = null;
            detector.muxerStarted = false;
        }
        detector.audioEncoder = null;
        // Read before the flags are cleared. Manual wins over sound, and sound wins over motion.
        String trigger = detector.suppressed ? "manual" : (detector.soundDetected ? "sound" : "motion");
        detector.soundDetected = false;
        detector.suppressed = false;
        // With no muxer nothing was recorded, and no files are touched.
        if (muxer == null) {
            return;
        }

        File tmp = detector.tmpFile;
        File snapshot = detector.snapshotFile;
        if (!saved || tmp == null || snapshot == null || tmp.length() == 0) {
            Log.d("CloseTask", "nothing recorded - drop files");
            if (tmp != null) {
                detector.pendingDeletes.add(tmp);
            }
            if (snapshot != null) {
                detector.pendingDeletes.add(snapshot);
            }
            // The files are deleted later by the detector's executor, not on this thread.
            detector.executor.execute(detector.clearPendingTask);
            return;
        }

        String snapshotName = snapshot.getName();
        // Example: snapshot "a_b.jpg" with trigger "motion" gives "a_b_motion.mp4".
        String name = snapshotName.substring(0, snapshotName.lastIndexOf('.')) + "_" + trigger + ".mp4";
        File recording = new File(tmp.getParentFile(), name);
        // If the rename fails, tmp.mp4 and the snapshot stay and the listener is not told.
        if (!tmp.renameTo(recording)) {
            Log.e("CloseTask", "failed to rename " + tmp + " to " + name);
            return;
        }
        synchronized (detector.recordLock) {
            detector.lastRecordingName = name;
        }
        Log.d("CloseTask", "recording saved " + name);
        detector.listener.onRecordingSaved(name, recording.length(), snapshotName, snapshot.length());
    }
}
