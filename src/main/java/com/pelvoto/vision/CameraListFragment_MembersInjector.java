/*
 * Static setters that copy the given adapter and presenter into a CameraListFragment's
 * package-visible fields.
 */
package com.pelvoto.vision;

public final class CameraListFragment_MembersInjector {
  public static void injectAdapter(CameraListFragment instance, AnalyticsTracker adapter) {
    instance.adapter = adapter;
  }

  public static void injectPresenter(CameraListFragment instance, HttpDataChannelFragment presenter) {
    instance.presenter = presenter;
  }
}
