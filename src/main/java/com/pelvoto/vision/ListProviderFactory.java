package com.pelvoto.vision;

import java.util.List;

import di.ValueProvider;
import model.Item;
import util.NullChecks;

public final class ListProviderFactory implements ValueProvider<List<Item>> {
  private final ActivityModule module;

  public ListProviderFactory(ActivityModule module) {
    this.module = module;
  }

  @Override
  public List<Item> get() {
    return provideList(module);
  }

  public static ListProviderFactory create(ActivityModule module) {
    return new ListProviderFactory(module);
  }

  /**
   * Throws through NullChecks when the module gives null, so get never returns null.
   */
  public static List<Item> provideList(ActivityModule instance) {
    return NullChecks.checkNotNull(instance.provideItemList(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
