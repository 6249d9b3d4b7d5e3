package com.pelvoto.vision;

import android.app.Application;

/**
 * Provider that asks ActivityModule for a new AudioRouteReceiver on every get(), built from the
 * current Application.
 */
public final class RecordingStoreFactory implements a9.a_2 {
  private final ActivityModule module;

  private final a9.a_2<Application> applicationProvider;

  public RecordingStoreFactory(ActivityModule module,
      a9.a_2<Application> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public AudioRouteReceiver get() {
    return provideRecordingStore(module, applicationProvider.get());
  }

  /**
   * Static creation path equivalent to the constructor.
   */
  public static RecordingStoreFactory create(ActivityModule module,
      a9.a_2<Application> applicationProvider) {
    return new RecordingStoreFactory(module, applicationProvider);
  }

  public static AudioRouteReceiver provideRecordingStore(ActivityModule instance,
      Application application) {
    return a8.b_2.c(instance.provideRecordingStore(application), "Cannot return null from a non-@Nullable @Provides method");
  }
}
