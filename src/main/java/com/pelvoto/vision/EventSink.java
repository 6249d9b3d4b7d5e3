package com.pelvoto.vision;

import java.util.List;

/**
 * Destination for analytics events, which can be logged, flushed and read back as a list.
 */
public interface EventSink {
    void insert(ShareCameraItem... events);
    void deleteAll();

    List<ShareCameraItem> getAll();
}
