package com.pelvoto.vision;

/**
 * Supplies the module's HttpDataChannelFragment on every call to get.
 */
public final class InventoryProvider implements a9.a_2 {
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
    // A null from the module fails with this message instead of being passed on.
    return a8.b_2.c(instance.provideHttpDataChannelFragment(), "Cannot return null from a non-@Nullable @Provides method");
  }

}
