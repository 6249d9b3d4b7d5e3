/*
 * Obtains a ShareCameraItemDatabase from the ActivityModule for the given Application, throwing
 * NullPointerException with the message if the module returns null.
 */
package com.pelvoto.vision;

import android.app.Application;

import dagger.internal.Preconditions;

public final class DatabaseProvider_Factory {
  public static ShareCameraItemDatabase provideDatabase(
      ActivityModule instance, Application application) {
    return Preconditions.checkNotNull(
            instance.provideDatabase(application),
            "Cannot return null from a non-@Nullable @Provides method");
  }
}
