package com.pelvoto.vision;

import androidx.room.f0_2;

/**
 * Room database whose only DAO is the ShareCameraItem one.
 */
public abstract class ShareCameraItemDatabase extends f0_2 {
    public abstract EventSink cameraItemDao();
}
