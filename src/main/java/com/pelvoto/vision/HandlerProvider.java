/*
 * Exposes the module's main-thread Handler as a Provider; each get calls the module again and
 * fails fast on a null result.
 */
package com.pelvoto.vision;

import android.os.Handler;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class HandlerProvider implements Provider<Handler> {
   private final ActivityModule component;

   public HandlerProvider(ActivityModule component) {
      this.component = component;
   }

   public static HandlerProvider create(ActivityModule component) {
      return new HandlerProvider(component);
   }

   public static Handler provideHandler(ActivityModule component) {
      // The value comes from provideMainHandler; a null return raises a NullPointerException with
      // the given message.
      return Preconditions.checkNotNull(component.provideMainHandler(), "Cannot return null from a non-@Nullable @Provides method");
   }

   @Override
   public Handler get() {
      return provideHandler(component);
   }
}
