package com.pelvoto.vision;

import java.util.List;

/**
 * Destination for analytics events, which can be logged, flushed and read back as a list.
 */
public interface EventSink {
    void logEvents(AnalyticsEvent... events);
    void flush();

    List<AnalyticsEvent> getAll();
}
