/*
 * Writes a shared-preferences object, a preference name and a preference exporter directly into a
 * MainSettingsFragment's fields; each setter overwrites its field without checking for null.
 */
package com.pelvoto.vision;

import android.content.SharedPreferences;

import app.core.PreferenceExporter;

/**
 * Static setters for the injected fields of MainSettingsFragment.
 */
public final class SettingsInjector {
    public static void assignPreferences(MainSettingsFragment instance, SharedPreferences preferences) {
        instance.preferences = preferences;
    }

    public static void assignPreferenceName(MainSettingsFragment instance, String preferenceName) {
        instance.preferenceName = preferenceName;
    }

    public static void assignPreferenceExporter(MainSettingsFragment instance, PreferenceExporter cameraSettings) {
        // The exporter goes into the fragment's sharedCameras field.
        instance.sharedCameras = cameraSettings;
    }
}
