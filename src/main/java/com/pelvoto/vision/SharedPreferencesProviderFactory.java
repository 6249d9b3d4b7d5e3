/*
 * Supplies SharedPreferences by calling AppModule.providePreferences each time get() or the static
 * provideSharedPreferences runs; the module is the only thing stored. A null from the module
 * becomes a NullPointerException through checkNotNull, so consumers never receive null from this
 * provider.
 */
package com.pelvoto.vision;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SharedPreferencesProviderFactory implements Provider<SharedPreferences> {
    private final AppModule module;

    public SharedPreferencesProviderFactory(AppModule module) {
        this.module = module;
    }

    public static SharedPreferencesProviderFactory create(AppModule module) {
        return new SharedPreferencesProviderFactory(module);
    }

    public static SharedPreferences provideSharedPreferences(AppModule instance) {
        return Preconditions.checkNotNull(instance.providePreferences(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public SharedPreferences get() {
        return provideSharedPreferences(this.module);
    }
}
