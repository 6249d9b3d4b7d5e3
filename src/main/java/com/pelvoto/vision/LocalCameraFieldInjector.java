/*
 * Assigns the given name straight into LocalCameraSettingsFragment's package-visible
 * preferencesName field.
 */
package com.pelvoto.vision;

public final class LocalCameraFieldInjector {
  public static void injectPreferencesName(final LocalCameraSettingsFragment localCameraSettingsFragment,
                                String preferencesName) {
    localCameraSettingsFragment.preferencesName = preferencesName;
  }
}
