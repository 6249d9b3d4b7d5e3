/*
 * Supplies a WebRtcFactory built by AppModule.createWebRtcFactory, fed with an Executor taken from
 * a second provider. Each get() asks that provider for an executor and calls the module again,
 * with no caching here. A null result from the module is turned into a NullPointerException by
 * checkNotNull.
 */
package com.pelvoto.vision;

import dagger.internal.Preconditions;

import java.util.concurrent.Executor;

import javax.inject.Provider;

import app.core.WebRtcFactory;

public final class ExecutorProviderFactory implements Provider<WebRtcFactory> {
    private final AppModule module;
    private final Provider<Executor> executorProvider;

    public ExecutorProviderFactory(AppModule module, Provider<Executor> executorProvider) {
        this.module = module;
        this.executorProvider = executorProvider;
    }

    public static ExecutorProviderFactory create(AppModule module, Provider<Executor> executorProvider) {
        return new ExecutorProviderFactory(module, executorProvider);
    }

    public static WebRtcFactory provideWebRtcFactory(AppModule instance, Executor executor) {
        return Preconditions.checkNotNull(instance.createWebRtcFactory(executor), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public WebRtcFactory get() {
        return provideWebRtcFactory(this.module, this.executorProvider.get());
    }
}
