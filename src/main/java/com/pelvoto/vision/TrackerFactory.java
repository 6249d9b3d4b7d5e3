/*
 * Calls AppModule.createCameraListAdapter on every get() and throws NullPointerException if it
 * returns null; the factory itself caches nothing, so a single instance depends on the DoubleCheck
 * wrapper that AppComponentImpl puts around it.
 */
package com.pelvoto.vision;

import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the {@link AnalyticsTracker} supplied by the {@link AppModule}.
 */
public final class TrackerFactory implements Provider<AnalyticsTracker> {
    private final AppModule module;

    public TrackerFactory(AppModule module) {
        this.module = module;
    }

    public static TrackerFactory create(AppModule module) {
        return new TrackerFactory(module);
    }

    public static AnalyticsTracker provideCameraListAdapter(final AppModule module) {
        return Preconditions.checkNotNull(module.createCameraListAdapter(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public AnalyticsTracker get() {
        return provideCameraListAdapter(module);
    }

}
