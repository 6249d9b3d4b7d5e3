/*
 * Adapts AppModule.createExecutor() to a Provider, calling it anew on each get() rather than
 * caching one executor.
 */
package com.pelvoto.vision;

import dagger.internal.Preconditions;

import java.util.concurrent.Executor;

import javax.inject.Provider;

/**
 * Provides the module's executor on each get().
 */
public final class ExecutorFactory implements Provider<Executor> {

    private final AppModule module;

    public ExecutorFactory(AppModule module) {
        this.module = module;
    }

    public static ExecutorFactory create(AppModule module) {
        return new ExecutorFactory(module);
    }

    public static Executor provideExecutor(AppModule module) {
        // checkNotNull throws with this message when createExecutor() returns null.
        return Preconditions.checkNotNull(module.createExecutor(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public Executor get() {
        return provideExecutor(module);
    }
}
