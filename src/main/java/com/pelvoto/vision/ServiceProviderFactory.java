package com.pelvoto.vision;

import a8.b_2;
import a9.a_2;
import app.core.FrameCodec;

/**
 * Dagger-style provider that builds the FrameCodec from the module on every get, with no caching.
 */
public final class ServiceProviderFactory implements a_2<FrameCodec> {
    private final AppModule module;

    public ServiceProviderFactory(AppModule module) {
        this.module = module;
    }

    public static ServiceProviderFactory create(AppModule module) {
        return new ServiceProviderFactory(module);
    }

    public static FrameCodec provideModuleValue(AppModule instance) {
        // Fails fast with the given message if the module returns null.
        return b_2.c(instance.createAuthClient(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public FrameCodec get() {
        return provideModuleValue(this.module);
    }
}
