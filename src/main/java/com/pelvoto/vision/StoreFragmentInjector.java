/*
 * Static setters used to fill StoreFragment's injected fields: the billing helper, preferences and
 * the SKU list that the fragment clears and refills. Each stores the argument directly, with no
 * checks on it.
 */
package com.pelvoto.vision;

import android.content.SharedPreferences;

import java.util.List;

public final class StoreFragmentInjector {
   public static void injectBillingHelper(StoreFragment instance, billing.BillingHelper billingHelper) {
      instance.billingHelper = billingHelper;
   }

   public static void injectPreferences(StoreFragment instance, SharedPreferences preferences) {
      instance.preferences = preferences;
   }

   public static void injectSkus(StoreFragment instance, List<billing.SkuDetails> skus) {
      instance.skus = skus;
   }
}
