package com.pelvoto.vision;

import java.util.List;

/**
 * Room DAO of the ShareCameraItem table: items are inserted, all deleted, or read back as a list.
 */
public interface EventSink {
    void insert(ShareCameraItem... items);
    void deleteAll();

    List<ShareCameraItem> getAll();
}
