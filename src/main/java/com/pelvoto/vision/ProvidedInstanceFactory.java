package com.pelvoto.vision;

import java.util.concurrent.Executor;

import app.core.WebRtcFactory;

/**
 * Supplies a CameraFragment by passing the provided config and executor to the component's
 * createServiceClient.
 */
public final class ProvidedInstanceFactory implements a9.a_2<CameraFragment> {
    private final AppComponent module;

    private final a9.a_2<WebRtcFactory> configProvider;

    private final a9.a_2<Executor> executorProvider;

    public ProvidedInstanceFactory(AppComponent module, a9.a_2<WebRtcFactory> configProvider,
                                   a9.a_2<Executor> executorProvider) {
        this.module = module;
        this.configProvider = configProvider;
        this.executorProvider = executorProvider;
    }

    public static ProvidedInstanceFactory create(AppComponent module,
                                                 a9.a_2<WebRtcFactory> configProvider,
                                                 a9.a_2<Executor> executorProvider) {
        return new ProvidedInstanceFactory(module, configProvider, executorProvider);
    }

    /**
     * A null from createServiceClient fails at once with the given message instead of being handed
     * on.
     */
    public static CameraFragment provideInstance(AppComponent module, WebRtcFactory config,
                                       Executor uiExecutor) {
        return a8.b_2.c(
                module.createServiceClient(config, uiExecutor),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public CameraFragment get() {
        // The providers are asked anew on each get, so each call can yield a new instance.
        return provideInstance(module, configProvider.get(), executorProvider.get());
    }
}
