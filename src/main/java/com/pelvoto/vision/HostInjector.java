/*
 * Sets ShareCameraFragment's shared-users adapter and camera source by direct field assignment,
 * with no checks, so a null argument is stored as given.
 */
package com.pelvoto.vision;

import app.core.ShareCameraListAdapter;

public final class HostInjector {
  public static void injectSharedUsersAdapter(
      ShareCameraFragment instance, ShareCameraListAdapter sharedUsersAdapter) {
    instance.sharedUsersAdapter = sharedUsersAdapter;
  }

  public static void injectCameraAdapter(
      ShareCameraFragment instance, AnalyticsTracker cameraAdapter) {
    instance.cameraAdapter = cameraAdapter;
  }
}
