package com.pelvoto.vision;

import android.content.SharedPreferences;

/**
 * Static setters that put the remote config and preferences into a LoginFragment.
 */
public final class RemoteConfigInjector {
   public static void injectRemoteConfig(LoginFragment instance, com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig) {
      instance.remoteConfig = remoteConfig;
   }

   public static void injectPrefs(LoginFragment instance, SharedPreferences prefs) {
      instance.prefs = prefs;
   }
}
