/*
 * Supplies a PreferenceExporter from an ActivityModule on each get() with no caching, so every
 * call goes back to the module and a null result is rejected.
 */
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
   * Returns the module's providePreferenceExporter result. A null result throws instead of being
   * handed out.
   */
  public static PreferenceExporter providePreferenceExporter(ActivityModule instance) {
    return Preconditions.checkNotNull(
        instance.providePreferenceExporter(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Delegates to the static method, so each call returns whatever the module produces at that
   * moment.
   */
  @Override
  public PreferenceExporter get() {
    return providePreferenceExporter(module);
  }
}
