package com.pelvoto.vision;

import app.core.PreferenceExporter;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class Client_Factory implements Provider<PreferenceExporter> {
  private final ActivityModule module;

  public Client_Factory(ActivityModule module) {
    this.module = module;
  }

  public static Client_Factory create(ActivityModule module) {
    return new Client_Factory(module);
  }

  /**
   * Returns the module's provideStateBus result. A null result throws instead of being handed out.
   */
  public static PreferenceExporter provideClient(ActivityModule instance) {
    return Preconditions.checkNotNull(
        instance.provideStateBus(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public PreferenceExporter get() {
    return provideClient(module);
  }
}
