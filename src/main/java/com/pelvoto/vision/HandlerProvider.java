package com.pelvoto.vision;

import android.os.Handler;

/**
 * Supplies the module's Handler each time get is called.
 */
public final class HandlerProvider implements a9.a_2 {
   private final ActivityModule component;

   public HandlerProvider(ActivityModule component) {
      this.component = component;
   }

   public static HandlerProvider create(ActivityModule component) {
      return new HandlerProvider(component);
   }

   public static Handler provideHandler(ActivityModule component) {
      // Fails with this message instead of returning null when the module yields no Handler.
      return a8.b_2.c(component.provideHandler(), "Cannot return null from a non-@Nullable @Provides method");
   }

   @Override
   public Handler get() {
      return provideHandler(component);
   }
}
