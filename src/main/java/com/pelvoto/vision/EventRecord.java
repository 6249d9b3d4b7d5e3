package com.pelvoto.vision;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * One recording a camera holds: its file name "<stamp>_<installationId>_<trigger>.mp4", the camera
 * (device) it is on, its length in bytes as the camera reports it and its snapshot's file name.
 * The time comes from the stamp before the second '_' of the file name.
 */
public class EventRecord {

    /**
     * The stamp the camera puts at the front of its recordings' names. It holds exactly one '_',
     * so the stamp ends at the name's second '_'.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

    private final String fileName;
    private final String deviceName;
    private final long fileLength;
    private final String thumbnail;
    private final long time;

    public EventRecord(String fileName, String deviceName, long fileLength, String thumbnail) {
        this.fileName = fileName;
        this.deviceName = deviceName;
        this.fileLength = fileLength;
        this.thumbnail = thumbnail;
        // Parsed once at construction; equals and hashCode do not use it.
        this.time = parseTime(fileName);
    }

    /**
     * Milliseconds of the name's stamp, or 0 when the name has none.
     */
    private static long parseTime(String fileName) {
        // For "<date>_<time>_<id>_motion.mp4" the stamp is "<date>_<time>", the text before the
        // second '_'.
        int firstUnderscore = fileName.indexOf('_');
        int secondUnderscore = firstUnderscore < 0 ? -1 : fileName.indexOf('_', firstUnderscore + 1);
        // With fewer than two '_' there is no stamp. Time 0 sorts after every stamped recording.
        if (secondUnderscore < 0) {
            return 0;
        }
        try {
            // SimpleDateFormat is not thread safe; the camera side uses the same instance.
            synchronized (DATE_FORMAT) {
                return DATE_FORMAT.parse(fileName.substring(0, secondUnderscore)).getTime();
            }
        } catch (ParseException e) {
            // An unparsable stamp also gives 0.
            return 0;
        }
    }

    public String getFileName() {
        return fileName;
    }

    /** The id of the camera holding the recording. */
    public String getDeviceName() {
        return deviceName;
    }

    /** Bytes of the recording's file, as the camera sent it ("length"). */
    public long getFileLength() {
        return fileLength;
    }

    /** The snapshot file that goes with the recording. */
    public String getThumbnail() {
        return thumbnail;
    }

    public long getTime() {
        return time;
    }

    /**
     * What started the recording: "motion", "sound" or "manual", the part of the name after the
     * installation id; empty when the name has no such part.
     */
    public String getTrigger() {
        int underscore = -1;
        // The trigger starts after the third '_': one inside the stamp, one before the id and one
        // after it.
        for (int i = 0; i < 3; i++) {
            underscore = fileName.indexOf('_', underscore + 1);
            if (underscore < 0) {
                return "";
            }
        }
        int end = fileName.lastIndexOf('.');
        // Example: "a_b_c_sound.mp4" gives "sound". With no '.' after the third '_', the rest of
        // the name is the trigger.
        return fileName.substring(underscore + 1, end > underscore ? end : fileName.length());
    }

    /** The same file on the same camera is the same recording. */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof EventRecord)) {
            return false;
        }
        EventRecord record = (EventRecord) other;
        // Length and snapshot are left out, so a record built for removal with length 0 matches
        // the listed one.
        return fileName.equals(record.fileName) && deviceName.equals(record.deviceName);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, keeping both consistent.
        return fileName.hashCode() * 31 + deviceName.hashCode();
    }
}
