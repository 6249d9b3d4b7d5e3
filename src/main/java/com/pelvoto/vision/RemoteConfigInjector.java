package com.pelvoto.vision;

import android.content.SharedPreferences;

/**
 * Static setters that put the remote config and preferences into a SignInFragment.
 */
public final class RemoteConfigInjector {
   public static void injectRemoteConfig(SignInFragment instance, com.google.firebase.remoteconfig.a_2 remoteConfig) {
      instance.remoteConfig = remoteConfig;
   }

   public static void injectPrefs(SignInFragment instance, SharedPreferences prefs) {
      instance.prefs = prefs;
   }
}
