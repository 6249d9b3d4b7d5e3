package com.pelvoto.vision;

import dagger.internal.Preconditions;
import app.core.ShareCameraListAdapter;

public final class ProvidesNonNullFactory {


    /**
     * Throws instead of returning null when provideShareCameraListAdapter yields null, with the
     * message given here.
     */
    public static ShareCameraListAdapter provideShareCameraListAdapter(ActivityModule instance) {
        return Preconditions.checkNotNull(instance.provideShareCameraListAdapter(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
