/*
 * A single test opens the share-list database under the file name "shareCameraDatabase", stores
 * two items, closes the database and opens it again, then reads the items back and deletes them
 * all.
 */
package com.pelvoto.vision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.room.Room;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The camera's share list: Room DAO round trip on the database file ActivityModule opens. */
@RunWith(RobolectricTestRunner.class)
public class ShareCameraItemDatabaseTest {

    private static ShareCameraItemDatabase open(Application app) {
        // Main-thread queries are allowed because the test calls the DAO directly on Robolectric's
        // main thread, where Room would otherwise throw.
        return Room.databaseBuilder(app, ShareCameraItemDatabase.class, "shareCameraDatabase")
                .allowMainThreadQueries().build();
    }

    @Test
    public void insertReadBackAcrossReopenThenDeleteAll() {
        Application app = RuntimeEnvironment.getApplication();
        ShareCameraItemDatabase db = open(app);
        db.cameraItemDao().insert(new ShareCameraItem("ann@example.com", null));
        db.cameraItemDao().insert(new ShareCameraItem("bob@example.com", "cam-7"));
        db.close();

        // Reopening validates the stored schema and identity hash.
        db = open(app);
        List<ShareCameraItem> items = db.cameraItemDao().getAll();
        assertEquals(2, items.size());
        // The test does not rely on getAll's order; it picks each item out by its e-mail.
        ShareCameraItem ann = items.get(0).getEmail().equals("ann@example.com") ? items.get(0) : items.get(1);
        ShareCameraItem bob = ann == items.get(0) ? items.get(1) : items.get(0);
        assertEquals("ann@example.com", ann.getEmail());
        assertNull(ann.getCameraId());
        assertEquals("bob@example.com", bob.getEmail());
        assertEquals("cam-7", bob.getCameraId());
        // The uid set on insert must be positive and differ between rows.
        assertTrue(ann.uid > 0);
        assertNotEquals(ann.uid, bob.uid);

        db.cameraItemDao().deleteAll();
        assertTrue(db.cameraItemDao().getAll().isEmpty());
        db.close();
    }
}
