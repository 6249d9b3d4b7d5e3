package com.pelvoto.vision;

import android.content.SharedPreferences;

import a8.b_2;
import a9.a_2;

/**
 * Provides SharedPreferences from the module on every get.
 */
public final class SharedPreferencesProviderFactory implements a_2<SharedPreferences> {
    private final AppModule module;

    public SharedPreferencesProviderFactory(AppModule module) {
        this.module = module;
    }

    public static SharedPreferencesProviderFactory create(AppModule module) {
        return new SharedPreferencesProviderFactory(module);
    }

    public static SharedPreferences provideSharedPreferences(AppModule instance) {
        // Rejects null from the module with the given message.
        return b_2.c(instance.providePreferences(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public SharedPreferences get() {
        return provideSharedPreferences(this.module);
    }
}
