/*
 * Supplies the background Executor from AppModule on each get() call by delegating to
 * createBackgroundExecutor. A null from the module throws instead of reaching the caller.
 */
package com.pelvoto.vision;

import dagger.internal.Preconditions;

import java.util.concurrent.Executor;

import javax.inject.Provider;

public final class ExecutorProvider implements Provider<Executor> {
  private final AppModule module;

  public ExecutorProvider(AppModule module) {
    this.module = module;
  }

  public static ExecutorProvider create(AppModule module) {
    return new ExecutorProvider(module);
  }

  /**
   * The static form serves callers holding only the module; get() routes through it, so both paths
   * share one null check.
   */
  public static Executor provideBackgroundExecutor(AppModule instance) {
    return Preconditions.checkNotNull(instance.createBackgroundExecutor(), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Executor get() {
    return provideBackgroundExecutor(module);
  }
}
