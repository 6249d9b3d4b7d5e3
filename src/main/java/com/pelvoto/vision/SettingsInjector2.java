package com.pelvoto.vision;

import android.content.SharedPreferences;

/**
 * Assigns injected dependencies directly to MonitorFragment fields.
 */
public final class SettingsInjector2 {
  /**
   * store arrives as Object and is cast. Anything other than an AudioRouteReceiver throws
   * ClassCastException.
   */
  public static void injectStore(MonitorFragment instance, Object store) {
    instance.audioRouteReceiver = (AudioRouteReceiver) store;
  }

  public static void injectRepository(MonitorFragment instance, AnalyticsTracker cameraList) {
    instance.cameraAdapter = cameraList;
  }

  public static void injectNotifier(MonitorFragment instance, HttpDataChannelFragment streams) {
    instance.streams = streams;
  }

  public static void injectPreferences(MonitorFragment instance, SharedPreferences prefs) {
    instance.prefs = prefs;
  }

  public static void injectJobQueue(MonitorFragment instance, WebRtcClient connection) {
    instance.connection = connection;
  }
}
