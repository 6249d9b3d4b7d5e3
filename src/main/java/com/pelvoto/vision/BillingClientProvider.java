/*
 * Wraps an ActivityModule as a Provider of billing.BillingHelper: get delegates to the static
 * method, which takes the helper from the module's provideSettingsClient and rejects a null
 * result.
 */
package com.pelvoto.vision;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class BillingClientProvider implements Provider<billing.BillingHelper> {
   private final ActivityModule component;

   public BillingClientProvider(ActivityModule component) {
      this.component = component;
   }

   public static BillingClientProvider create(ActivityModule component) {
      return new BillingClientProvider(component);
   }

   public static billing.BillingHelper provideBillingHelper(ActivityModule component) {
      // The helper comes from provideSettingsClient, so changing that module method changes what
      // every consumer of this provider receives.
      return Preconditions.checkNotNull(component.provideSettingsClient(), "Cannot return null from a non-@Nullable @Provides method");
   }

   @Override
   public billing.BillingHelper get() {
      return provideBillingHelper(component);
   }
}
