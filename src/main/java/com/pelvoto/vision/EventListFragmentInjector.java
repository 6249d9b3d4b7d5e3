/*
 * Sets EventListFragment's adapter and camera-source fields by direct assignment, with no checks.
 */
package com.pelvoto.vision;

public final class EventListFragmentInjector {
  public static void injectAdapter(EventListFragment instance, EventListAdapter adapter) {
    instance.adapter = adapter;
  }

  public static void injectRepository(EventListFragment instance, AnalyticsTracker repository) {
    instance.cameraAdapter = repository;
  }
}
