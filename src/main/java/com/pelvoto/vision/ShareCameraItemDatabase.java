/*
 * Declares a Room database whose single accessor returns an EventSink data-access object.
 */
package com.pelvoto.vision;

import androidx.room.RoomDatabase;

public abstract class ShareCameraItemDatabase extends RoomDatabase {
    public abstract EventSink cameraItemDao();
}
