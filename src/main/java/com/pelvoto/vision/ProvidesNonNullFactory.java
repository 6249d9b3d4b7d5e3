package com.pelvoto.vision;

import dagger.internal.Preconditions;
import app.core.ShareCameraListAdapter;

public final class ProvidesNonNullFactory {


    /**
     * Throws instead of returning null when provideEventBus yields null, with the message given
     * here.
     */
    public static ShareCameraListAdapter provideNonNull(ActivityModule instance) {
        return Preconditions.checkNotNull(instance.provideEventBus(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
