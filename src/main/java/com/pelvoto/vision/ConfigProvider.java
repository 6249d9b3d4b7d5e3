/*
 * Supplies DeviceCredentials by asking the AppModule on each get call, through the static
 * provideDeviceCredentials. If the module returns null, that method throws a NullPointerException
 * with its message. create and the constructor only keep the module.
 */
package com.pelvoto.vision;

import app.core.DeviceCredentials;

import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the {@link DeviceCredentials} supplied by the {@link AppModule}.
 */
public final class ConfigProvider implements Provider<DeviceCredentials> {
    private final AppModule module;

    public ConfigProvider(AppModule module) {
        this.module = module;
    }

    public static ConfigProvider create(AppModule module) {
        return new ConfigProvider(module);
    }

    public static DeviceCredentials provideDeviceCredentials(AppModule module) {
        return Preconditions.checkNotNull(module.createDeviceCredentials(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public DeviceCredentials get() {
        return provideDeviceCredentials(module);
    }
}
