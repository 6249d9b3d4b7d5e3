/*
 * Supplies a FrameCodec by calling AppModule.createFrameCodec on each get(), with no caching here,
 * so whether the same object comes back is up to the module. A null result is rejected by
 * checkNotNull with a NullPointerException.
 */
package com.pelvoto.vision;

import app.core.FrameCodec;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ServiceProviderFactory implements Provider<FrameCodec> {
    private final AppModule module;

    public ServiceProviderFactory(AppModule module) {
        this.module = module;
    }

    public static ServiceProviderFactory create(AppModule module) {
        return new ServiceProviderFactory(module);
    }

    public static FrameCodec provideFrameCodec(AppModule instance) {
        return Preconditions.checkNotNull(instance.createFrameCodec(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public FrameCodec get() {
        return provideFrameCodec(this.module);
    }
}
