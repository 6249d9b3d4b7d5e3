package com.pelvoto.vision;

import dagger.internal.Preconditions;

import java.util.concurrent.Executor;

import javax.inject.Provider;

import app.core.WebRtcFactory;

/**
 * Supplies a WebRtcClient by passing the provided config and executor to the component's
 * createServiceClient.
 */
public final class ProvidedInstanceFactory implements Provider<WebRtcClient> {
    private final AppModule module;

    private final Provider<WebRtcFactory> configProvider;

    private final Provider<Executor> executorProvider;

    public ProvidedInstanceFactory(AppModule module, Provider<WebRtcFactory> configProvider,
                                   Provider<Executor> executorProvider) {
        this.module = module;
        this.configProvider = configProvider;
        this.executorProvider = executorProvider;
    }

    public static ProvidedInstanceFactory create(AppModule module,
                                                 Provider<WebRtcFactory> configProvider,
                                                 Provider<Executor> executorProvider) {
        return new ProvidedInstanceFactory(module, configProvider, executorProvider);
    }

    /**
     * A null from createServiceClient fails at once with the given message instead of being handed
     * on.
     */
    public static WebRtcClient provideInstance(AppModule module, WebRtcFactory config,
                                       Executor uiExecutor) {
        return Preconditions.checkNotNull(
                module.createServiceClient(config, uiExecutor),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public WebRtcClient get() {
        // The providers are asked anew on each get, so each call can yield a new instance.
        return provideInstance(module, configProvider.get(), executorProvider.get());
    }
}
