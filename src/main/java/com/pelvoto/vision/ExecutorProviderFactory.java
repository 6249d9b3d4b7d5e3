package com.pelvoto.vision;

import java.util.concurrent.Executor;

import a8.b_2;
import a9.a_2;
import app.core.WebRtcFactory;

/**
 * Provider that asks its Executor provider for an executor on every get and passes it to the
 * module.
 */
public final class ExecutorProviderFactory implements a_2<WebRtcFactory> {
    private final AppModule module;
    private final a_2<Executor> executorProvider;

    public ExecutorProviderFactory(AppModule module, a_2<Executor> executorProvider) {
        this.module = module;
        this.executorProvider = executorProvider;
    }

    public static ExecutorProviderFactory create(AppModule module, a_2<Executor> executorProvider) {
        return new ExecutorProviderFactory(module, executorProvider);
    }

    public static WebRtcFactory provideTaskExecutor(AppModule instance, Executor executor) {
        // Null results are rejected with the given message, as required for non-nullable provides
        // methods.
        return b_2.c(instance.createRequestQueue(executor), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public WebRtcFactory get() {
        return provideTaskExecutor(this.module, this.executorProvider.get());
    }
}
