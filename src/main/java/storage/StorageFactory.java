package storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Opens the camera's recordings folder: the app's external files folder while external storage is
 * mounted, else its internal files folder (the same choice ImageLoader makes).
 */
public final class StorageFactory {
    private StorageFactory() {
    }

    public static RecordingStorage create(Context context) {
        File directory = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            directory = context.getExternalFilesDir(null);
        }
        // getExternalFilesDir returns null when shared storage is unavailable, so a mounted state
        // alone can still leave no folder; internal storage is then used.
        if (directory == null) {
            directory = context.getFilesDir();
        }
        return new RecordingStorage(directory);
    }
}
