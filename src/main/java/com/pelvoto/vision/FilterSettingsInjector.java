package com.pelvoto.vision;

public final class FilterSettingsInjector {
    /**
     * Sets the fragment's adapter field to the camera list adapter.
     */
    public static void injectAdapter(DeleteRecordingsDialog fragment, AnalyticsTracker adapter) {
        fragment.adapter = adapter;
    }
}
