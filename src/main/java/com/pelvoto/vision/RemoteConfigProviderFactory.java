package com.pelvoto.vision;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public final class RemoteConfigProviderFactory implements a9.a_2 {
  /**
   * Static provider that returns the remote config built by the given module's
   * provideRemoteConfig.
   */
  public static FirebaseRemoteConfig provideRemoteConfig(ActivityModule instance) {
    return a8.b_2.c(instance.provideRemoteConfig(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
