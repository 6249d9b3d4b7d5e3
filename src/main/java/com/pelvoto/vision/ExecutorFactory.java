package com.pelvoto.vision;

import a8.b_2;
import a9.a_2;

import java.util.concurrent.Executor;

/**
 * Provides the module's background executor on each get().
 */
public final class ExecutorFactory implements a_2 {

    private final AppModule module;

    public ExecutorFactory(AppModule module) {
        this.module = module;
    }

    public static ExecutorFactory create(AppModule module) {
        return new ExecutorFactory(module);
    }

    public static Executor provideExecutor(AppModule module) {
        // Fails with this message if the module returns a null executor.
        return b_2.c(module.createBackgroundExecutor(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public Executor get() {
        return provideExecutor(module);
    }
}
