/*
 * Adapts an ActivityModule to a javax.inject Provider: get calls the static provideImageLoader,
 * which asks the module for a fresh ImageLoader on every call and fails at once if the module
 * returns null.
 */
package com.pelvoto.vision;

import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies the module's ImageLoader each time get is called.
 */
public final class AnalyticsProvider implements Provider<ImageLoader> {
   private final ActivityModule component;

   public AnalyticsProvider(ActivityModule component) {
      this.component = component;
   }

   public static AnalyticsProvider create(ActivityModule component) {
      return new AnalyticsProvider(component);
   }

   public static ImageLoader provideImageLoader(ActivityModule component) {
      // Preconditions.checkNotNull throws a NullPointerException carrying this message when the
      // module returns null.
      return Preconditions.checkNotNull(component.provideImageLoader(), "Cannot return null from a non-@Nullable @Provides method");
   }

   @Override
   public ImageLoader get() {
      return provideImageLoader(component);
   }
}
