package com.pelvoto.vision;

/**
 * Supplies the module's AnalyticsTracker each time get is called.
 */
public final class AnalyticsProvider implements a9.a_2 {
   private final ActivityModule component;

   public AnalyticsProvider(ActivityModule component) {
      this.component = component;
   }

   public static AnalyticsProvider create(ActivityModule component) {
      return new AnalyticsProvider(component);
   }

   public static AnalyticsTracker provideAnalytics(ActivityModule component) {
      // Fails with this message if the module returns null.
      return a8.b_2.c(component.provideAnalytics(), "Cannot return null from a non-@Nullable @Provides method");
   }

   @Override
   public AnalyticsTracker get() {
      return provideAnalytics(component);
   }
}
