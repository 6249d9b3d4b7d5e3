/*
 * Adapts AppModule to javax.inject.Provider: each get() asks the module again through the static
 * providePreferencesName, and create builds the same object as the constructor.
 */
package com.pelvoto.vision;

import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the preferences file name supplied by the {@link AppModule}.
 */
public final class StringProvider implements Provider<String> {
    private final AppModule module;

    public StringProvider(AppModule module) {
        this.module = module;
    }

    public static StringProvider create(AppModule module) {
        return new StringProvider(module);
    }

    public static String providePreferencesName(AppModule module) {
        // A null name throws NullPointerException with this message instead of being handed out.
        return Preconditions.checkNotNull(module.getPreferencesName(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public String get() {
        return providePreferencesName(module);
    }
}
