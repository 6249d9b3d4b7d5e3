/*
 * Wraps an ActivityModule as a Provider of HttpDataChannelFragment, calling the module on every
 * get and throwing if it returns null.
 */
package com.pelvoto.vision;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class InventoryProvider implements Provider<HttpDataChannelFragment> {
  private final ActivityModule component;

  public InventoryProvider(ActivityModule component) {
    this.component = component;
  }

  public static InventoryProvider create(ActivityModule component) {
    return new InventoryProvider(component);
  }

  @Override
  public HttpDataChannelFragment get() {
    return provideHttpDataChannelFragment(component);
  }
  
  public static HttpDataChannelFragment provideHttpDataChannelFragment(ActivityModule instance) {
    // Preconditions.checkNotNull turns a null from the module into a NullPointerException with
    // this message instead of handing null onward.
    return Preconditions.checkNotNull(instance.provideHttpDataChannelFragment(), "Cannot return null from a non-@Nullable @Provides method");
  }

}
