/*
 * Supplies AudioRouteReceiver instances through the javax.inject Provider interface by delegating
 * to ActivityModule. Each get() fetches the application from its provider and asks the module for
 * a new receiver. The static helper turns a null result into a NullPointerException with the
 * non-null message, so callers never receive null.
 */
package com.pelvoto.vision;

import android.app.Application;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class RecordingStoreFactory implements Provider<AudioRouteReceiver> {
  private final ActivityModule module;

  private final Provider<Application> applicationProvider;

  public RecordingStoreFactory(ActivityModule module,
      Provider<Application> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public AudioRouteReceiver get() {
    return provideAudioRouteReceiver(module, applicationProvider.get());
  }

  public static RecordingStoreFactory create(ActivityModule module,
      Provider<Application> applicationProvider) {
    return new RecordingStoreFactory(module, applicationProvider);
  }

  public static AudioRouteReceiver provideAudioRouteReceiver(ActivityModule instance,
      Application application) {
    return Preconditions.checkNotNull(instance.provideAudioRouteReceiver(application), "Cannot return null from a non-@Nullable @Provides method");
  }
}
