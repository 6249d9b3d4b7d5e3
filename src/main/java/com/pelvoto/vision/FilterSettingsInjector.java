package com.pelvoto.vision;

public final class FilterSettingsInjector {
    /**
     * Sets the fragment's adapter field to the tracker.
     */
    public static void injectField(DeleteRecordingsDialog fragment, AnalyticsTracker analyticsTracker) {
        fragment.adapter = analyticsTracker;
    }
}
