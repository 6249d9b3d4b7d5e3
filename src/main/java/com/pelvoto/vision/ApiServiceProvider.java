/*
 * Supplies an EventListAdapter from AppModule on each get() call by delegating to the module's
 * createEventListAdapter. A null result is rejected with an exception rather than being handed to
 * the caller.
 */
package com.pelvoto.vision;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApiServiceProvider implements Provider<EventListAdapter> {
  private final AppModule module;

  public ApiServiceProvider(AppModule module) {
    this.module = module;
  }

  public static ApiServiceProvider create(AppModule module) {
    return new ApiServiceProvider(module);
  }

  /**
   * The static form lets callers build the adapter without a provider instance, using the same
   * null check as get().
   */
  public static EventListAdapter provideEventListAdapter(AppModule instance) {
    return Preconditions.checkNotNull(instance.createEventListAdapter(), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public EventListAdapter get() {
    return provideEventListAdapter(module);
  }
}
