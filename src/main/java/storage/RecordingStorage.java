package storage;

import android.os.StatFs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * The camera's recordings folder: recordings, their snapshots, the camera snapshot and the motion
 * zone live here by bare file name. Sizes are those of the file system holding the folder.
 */
public class RecordingStorage {
    private final File directory;

    RecordingStorage(File directory) {
        this.directory = directory;
        // An existing folder is fine here. If the folder cannot be made, the file methods fail
        // later.
        directory.mkdirs();
    }

    /** Returns the named file, created empty when it does not exist yet. */
    public File createFile(String name) throws IOException {
        File file = new File(directory, name);
        // An existing file is returned with its contents kept. Writers truncate it themselves.
        if (!file.exists() && !file.createNewFile()) {
            throw new IOException("unable to create " + file);
        }
        return file;
    }

    public File getFile(String name) throws IOException {
        File file = new File(directory, name);
        // A directory with this name also counts as not found.
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        return file;
    }

    public boolean fileExists(String name) {
        return new File(directory, name).isFile();
    }

    public long getLength(String name) {
        // File.length gives 0 for a missing file.
        return new File(directory, name).length();
    }

    public boolean deleteFile(String name) {
        return new File(directory, name).delete();
    }

    public File[] listFiles(FilenameFilter filter) {
        File[] files = directory.listFiles(filter);
        // File.listFiles gives null when the folder is missing or unreadable. Callers get an empty
        // array instead.
        return files != null ? files : new File[0];
    }

    /** Bytes free for the app. */
    public long available() {
        StatFs stat = new StatFs(directory.getPath());
        // The multiplication is done in long, so large volumes do not overflow.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    /** Size of the file system in bytes. */
    public long getCapacity() {
        StatFs stat = new StatFs(directory.getPath());
        return stat.getBlockCountLong() * stat.getBlockSizeLong();
    }

    /** Share of the file system in use, 0 to 100. */
    public int getUsedPercent() {
        long capacity = getCapacity();
        if (capacity <= 0) {
            return 0;
        }
        // With a capacity of 1000 bytes and 250 available the result is 75. It stays within 0 to
        // 100 while available does not exceed capacity.
        return (int) ((capacity - available()) * 100 / capacity);
    }
}
