package com.pelvoto.vision;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

import org.acra.ACRA;

/**
 * Provides a per-install random id that is persisted to a file and tagged onto ACRA reports.
 */
class ContextInitializer {
    private static String cachedId;

    /*
     * Purpose: Generate and acquire a random application guid for ACRA reporting
     * Outcome: Application has unique guid that ACRA uses for reporting
     * */
    public synchronized static String getInstallationId(Context context) {
        // Check if the id already exists
        if(cachedId == null) {
            // Get installation file
            File installation = new File(context.getFilesDir(), "INSTALLATION");
            try {
                // Create new file if application is started for the first time
                if(!installation.exists()) {
                    writeInstallationFile(installation);
                }

                // Read id from file and report it to ACRA
                cachedId = readInstallationFile(installation);
                ACRA.getErrorReporter().putCustomData("guid", cachedId);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return cachedId;
    }

    // Read the id stored in the installation file
    private static String readInstallationFile(File installation) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(installation, "r")) {
            // Reads the whole file. The id is a UUID string, so its length fits in an int.
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            return new String(bytes);
        }
    }

    // Generate random Id and write it to file
    private static void writeInstallationFile(File installation) throws IOException {
        String id = UUID.randomUUID().toString();
        try (FileOutputStream out = new FileOutputStream(installation)) {
            out.write(id.getBytes());
        } catch (IOException e) {
            // A partial id must not be read back as this installation's id later.
            installation.delete();
            throw e;
        }
    }
}
