/*
 * Supplies the Application held by an AppModule as a javax.inject Provider. Both get and the
 * static provideApplication read getApplication anew on each call and throw NullPointerException
 * with a message when it is null.
 */
package com.pelvoto.vision;

import android.app.Application;

import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * A provider that exposes the {@link Application} of an {@link AppModule}.
 */
public final class ApplicationProvider implements Provider<Application> {
  private final AppModule module;

  public ApplicationProvider(AppModule module) {
    this.module = module;
  }

  @Override
  public Application get() {
    return provideApplication(module);
  }

  public static ApplicationProvider create(AppModule module) {
    return new ApplicationProvider(module);
  }

  public static Application provideApplication(AppModule instance) {
    return Preconditions.checkNotNull(
        instance.getApplication(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
