/*
 * Runs RecordingStorage from StorageFactory under Robolectric: files made with createFile are
 * listed through a name filter, deleted and looked up, then ShadowStatFs supplies fixed block
 * counts so capacity, available space and the used share can be checked.
 */
package storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecordingStorageTest {
    @Test
    public void listsByFilterAndReportsUsedShareOfTheFileSystem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RecordingStorage storage = StorageFactory.create(context);
        // tmp.mp4 is made only to learn the directory storage writes to; the filter below leaves
        // it out, and it is deleted afterwards.
        File directory = storage.createFile("tmp.mp4").getParentFile();
        storage.createFile("20260101_120000_cam_motion.mp4");
        storage.createFile("20260101_120000_cam.jpg");

        // The filter keeps .mp4 names other than tmp.mp4, so the .jpg and tmp.mp4 drop out and
        // exactly one file is expected.
        File[] recordings = storage.listFiles((dir, name) -> name.endsWith(".mp4") && !name.equals("tmp.mp4"));
        assertArrayEquals(new File[]{new File(directory, "20260101_120000_cam_motion.mp4")}, recordings);

        assertTrue(storage.deleteFile("tmp.mp4"));
        assertFalse(storage.fileExists("tmp.mp4"));
        try {
            storage.getFile("tmp.mp4");
            throw new AssertionError("a missing file must not be returned");
        } catch (FileNotFoundException expected) {
            // getFile names only files that exist
        }

        // 1000 blocks, 250 of them available: 75 % used.
        ShadowStatFs.registerStats(directory, 1000, 250, 250);
        // Capacity and available space are block counts times the shadow block size; the used
        // share is (1000 − 250) / 1000 = 75 %.
        assertEquals(1000L * ShadowStatFs.BLOCK_SIZE, storage.getCapacity());
        assertEquals(250L * ShadowStatFs.BLOCK_SIZE, storage.available());
        assertEquals(75, storage.getUsedPercent());
    }
}
