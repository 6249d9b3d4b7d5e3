/*
 * Fills HttpDataChannelFragment's package-visible fields, one static method per field, with no
 * null checks and no reads of the fragment, so values and call order are up to the caller.
 */
package com.pelvoto.vision;

import java.util.HashMap;
import java.util.concurrent.Executor;

import app.core.DeviceCredentials;
import app.core.PreferenceExporter;

/**
 * Static setters that fill the injected fields of an HttpDataChannelFragment instance. Each one assigns the
 * given value as it is.
 */
public final class CameraPresenter_MembersInjector {
  public static void injectAdapter(HttpDataChannelFragment instance, AnalyticsTracker adapter) {
    instance.adapter = adapter;
  }

  /**
   * The map is stored in the field named sessions; the same map instance is assigned, so changes
   * made through either reference are seen by both.
   */
  public static void injectCaches(
      HttpDataChannelFragment instance, HashMap<String, DataChannelSource> caches) {
    instance.sessions = caches;
  }

  public static void injectEventListAdapter(HttpDataChannelFragment instance, EventListAdapter eventListAdapter) {
    instance.eventListAdapter = eventListAdapter;
  }

  /**
   * The parameter is an Object cast to ImageLoader, so a value of another type fails here with
   * ClassCastException rather than at compile time.
   */
  public static void injectImageLoader(HttpDataChannelFragment instance, Object imageLoader) {
    instance.imageLoader = ((ImageLoader) imageLoader);
  }

  public static void injectExecutor(HttpDataChannelFragment instance, Executor executor) {
    instance.executor = executor;
  }

  /**
   * The exporter is stored in the field named sharedCameras.
   */
  public static void injectPreferenceExporter(HttpDataChannelFragment instance, PreferenceExporter exporter) {
    instance.sharedCameras = exporter;
  }

  public static void injectDeviceCredentials(HttpDataChannelFragment instance, DeviceCredentials deviceCredentials) {
    instance.deviceCredentials = deviceCredentials;
  }

  public static void injectWebRtcClient(HttpDataChannelFragment instance, WebRtcClient webRtcClient) {
    instance.webRtcClient = webRtcClient;
  }
}
