package com.pelvoto.vision;

import android.content.SharedPreferences;

/**
 * Assigns fields of AppSettings2 from outside the class.
 */
public final class ConfigFieldInjector {

    public static void setRemoteConfig(AppSettings2 instance, com.google.firebase.remoteconfig.a_2 remoteConfig) {
        instance.remoteConfig = remoteConfig;
    }

    public static void setPreferences(AppSettings2 instance, SharedPreferences preferences) {
        instance.preferences = preferences;
    }

}
