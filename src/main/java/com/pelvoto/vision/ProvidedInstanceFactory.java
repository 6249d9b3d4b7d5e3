/*
 * Supplies a WebRtcClient on each get() call by taking a WebRtcFactory and an Executor from their
 * providers and passing both to the module's createWebRtcClient. The static provideWebRtcClient
 * holds the null check, so get() and any caller that already has the two dependencies go through
 * the same check. The providers are read at each call, not at construction.
 */
package com.pelvoto.vision;

import dagger.internal.Preconditions;

import java.util.concurrent.Executor;

import javax.inject.Provider;

import app.core.WebRtcFactory;

/**
 * Supplies a WebRtcClient by passing the provided WebRtcFactory and executor to the component's
 * createWebRtcClient.
 */
public final class ProvidedInstanceFactory implements Provider<WebRtcClient> {
    private final AppModule module;

    /**
     * Each get() call asks this provider for a factory, so no instance is cached here.
     */
    private final Provider<WebRtcFactory> webRtcFactoryProvider;

    private final Provider<Executor> executorProvider;

    public ProvidedInstanceFactory(AppModule module, Provider<WebRtcFactory> webRtcFactoryProvider,
                                   Provider<Executor> executorProvider) {
        this.module = module;
        this.webRtcFactoryProvider = webRtcFactoryProvider;
        this.executorProvider = executorProvider;
    }

    public static ProvidedInstanceFactory create(AppModule module,
                                                 Provider<WebRtcFactory> webRtcFactoryProvider,
                                                 Provider<Executor> executorProvider) {
        return new ProvidedInstanceFactory(module, webRtcFactoryProvider, executorProvider);
    }

    /**
     * A null from createWebRtcClient fails at once with the given message instead of being handed
     * on.
     */
    public static WebRtcClient provideWebRtcClient(AppModule module, WebRtcFactory webRtcFactory,
                                       Executor executor) {
        return Preconditions.checkNotNull(
                module.createWebRtcClient(webRtcFactory, executor),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public WebRtcClient get() {
        // Pulls both dependencies fresh on every call, so two calls may build two different
        // clients.
        return provideWebRtcClient(module, webRtcFactoryProvider.get(), executorProvider.get());
    }
}
