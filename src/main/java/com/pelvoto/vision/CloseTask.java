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
        MotionDetector md = detector;
        if (--md.muxerStartCount > 0) {
            return;
        }
        md.muxerStartCount = 0;

        MediaMuxer muxer;
        boolean saved = false;
        // The detector's lock is the one writeSample holds, so no sample is written meanwhile.
        synchronized (md) {
            muxer = md.muxer;
            if (muxer != null) {
                try {
                    if (md.muxerStarted) {
                        muxer.stop();
                        saved = true;
                    }
                } catch (IllegalStateException e) {
                    Log.e("CloseTask", "failed to stop muxer");
                }
                muxer.release();
            }
            md.muxer = null;
            md.muxerStarted = false;
        }
        md.audioEncoder = null;
        String trigger = md.suppressed ? "manual" : (md.soundDetected ? "sound" : "motion");
        md.soundDetected = false;
        md.suppressed = false;
        if (muxer == null) {
            return;
        }

        File tmp = md.tmpFile;
        File snapshot = md.snapshotFile;
        if (!saved || tmp == null || snapshot == null || tmp.length() == 0) {
            Log.d("CloseTask", "nothing recorded - drop files");
            if (tmp != null) {
                md.pendingDeletes.add(tmp);
            }
            if (snapshot != null) {
                md.pendingDeletes.add(snapshot);
            }
            md.executor.execute(md.clearPendingTask);
            return;
        }

        String snapshotName = snapshot.getName();
        String name = snapshotName.substring(0, snapshotName.lastIndexOf('.')) + "_" + trigger + ".mp4";
        File recording = new File(tmp.getParentFile(), name);
        if (!tmp.renameTo(recording)) {
            Log.e("CloseTask", "failed to rename " + tmp + " to " + name);
            return;
        }
        synchronized (md.recordLock) {
            md.lastRecordingName = name;
        }
        Log.d("CloseTask", "recording saved " + name);
        md.listener.onRecordingSaved(name, recording.length(), snapshotName, snapshot.length());
    }
}
