package com.pelvoto.vision;

import billing.SkuDetails;

import dagger.internal.Preconditions;

import java.util.List;

import javax.inject.Provider;

public final class ListProviderFactory implements Provider<List<SkuDetails>> {
  private final ActivityModule module;

  public ListProviderFactory(ActivityModule module) {
    this.module = module;
  }

  @Override
  public List<SkuDetails> get() {
    return provideList(module);
  }

  public static ListProviderFactory create(ActivityModule module) {
    return new ListProviderFactory(module);
  }

  /**
   * Throws through Preconditions when the module gives null, so get never returns null.
   */
  public static List<SkuDetails> provideList(ActivityModule instance) {
    return Preconditions.checkNotNull(instance.provideItemList(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
