/*
 * Static setters that write injected values into CameraSettingsFragment's package-private fields.
 * onCreate reads preferenceName and cameras, so both must be set before then.
 */
package com.pelvoto.vision;

import android.content.SharedPreferences;

public final class CameraSettingsFieldSetter {
    public static void setCameraList(CameraSettingsFragment component, AnalyticsTracker cameraList) {
        component.cameras = cameraList;
    }

    public static void setPreferences(CameraSettingsFragment component, SharedPreferences prefs) {
        component.preferences = prefs;
    }

    public static void setPreferencesName(CameraSettingsFragment component, String preferenceName) {
        component.preferenceName = preferenceName;
    }
}
