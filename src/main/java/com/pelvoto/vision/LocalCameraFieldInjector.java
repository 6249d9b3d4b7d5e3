package com.pelvoto.vision;

public final class LocalCameraFieldInjector {
  /**
   * Sets the field that onCreate reads.
   */
  public static void injectInitialName(final LocalCameraSettingsFragment localCameraSettingsFragment,
                                String initialName) {
    localCameraSettingsFragment.preferencesName = initialName;
  }
}
