/*
 * Writes a FirebaseRemoteConfig and a SharedPreferences into the matching fields of a given
 * RateUsDialogFragment, so code outside the fragment can supply both.
 */
package com.pelvoto.vision;

import android.content.SharedPreferences;

/**
 * Assigns fields of RateUsDialogFragment from outside the class.
 */
public final class ConfigFieldInjector {

    public static void setRemoteConfig(RateUsDialogFragment instance, com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig) {
        instance.remoteConfig = remoteConfig;
    }

    public static void setPreferences(RateUsDialogFragment instance, SharedPreferences preferences) {
        instance.preferences = preferences;
    }

}
