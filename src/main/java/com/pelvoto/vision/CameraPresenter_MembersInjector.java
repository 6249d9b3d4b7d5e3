package com.pelvoto.vision;

import java.util.HashMap;
import java.util.concurrent.Executor;

import app.core.DeviceCredentials;
import app.core.PreferenceExporter;

/**
 * Static setters that fill the injected fields of an AppSettings instance. Each one assigns the
 * given value as it is.
 */
public final class CameraPresenter_MembersInjector {
  public static void injectAdapter(AppSettings instance, AnalyticsTracker adapter) {
    instance.adapter = adapter;
  }

  public static void injectCaches(
      AppSettings instance, HashMap<String, DataChannelSource> caches) {
    instance.caches = caches;
  }

  public static void injectListener(AppSettings instance, FilterSettings listener) {
    instance.listener = listener;
  }

  /**
   * The parameter is typed Object, so a value that is not an ImageLoader fails here with a
   * ClassCastException.
   */
  public static void injectImageLoader(AppSettings instance, Object imageLoader) {
    instance.imageLoader = ((ImageLoader) imageLoader);
  }

  public static void injectExecutor(AppSettings instance, Executor executor) {
    instance.executor = executor;
  }

  public static void injectNetwork(AppSettings instance, PreferenceExporter exporter) {
    instance.exporter = exporter;
  }

  public static void injectSettings(AppSettings instance, DeviceCredentials deviceCredentials) {
    instance.deviceCredentials = deviceCredentials;
  }

  public static void injectStreamSession(AppSettings instance, WebRtcClient webRtcClient) {
    instance.webRtcClient = webRtcClient;
  }
}
