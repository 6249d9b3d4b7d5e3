package com.pelvoto.vision;

import checks.Preconditions;
import providers.Provider;
import app.core.ShareCameraListAdapter;

public final class ProvidesNonNullFactory implements Provider {


    /**
     * Throws instead of returning null when provideAdapter yields null, with the message given
     * here.
     */
    public static ShareCameraListAdapter provideNonNull(ActivityModule instance) {
        return Preconditions.checkNotNull(instance.provideAdapter(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
