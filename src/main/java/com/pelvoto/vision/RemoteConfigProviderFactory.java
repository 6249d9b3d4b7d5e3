/*
 * Dagger provider that returns ActivityModule's FirebaseRemoteConfig and throws
 * NullPointerException if the module returns null.
 */
package com.pelvoto.vision;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import dagger.internal.Preconditions;

public final class RemoteConfigProviderFactory {
  public static FirebaseRemoteConfig provideRemoteConfig(ActivityModule instance) {
    return Preconditions.checkNotNull(instance.provideRemoteConfig(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
