/*
 * Fills MonitorFragment's injected fields with one static method per field: the audio route
 * receiver, the camera source, the streams fragment, shared preferences and the WebRTC connection.
 * Each call overwrites its field with the argument, and none of them checks for null.
 */
package com.pelvoto.vision;

import android.content.SharedPreferences;

public final class MonitorFragment_MembersInjector {
  /**
   * The receiver arrives as Object and is cast. Anything other than an AudioRouteReceiver throws
   * ClassCastException.
   */
  public static void injectAudioRouteReceiver(MonitorFragment instance, Object audioRouteReceiver) {
    instance.audioRouteReceiver = (AudioRouteReceiver) audioRouteReceiver;
  }

  public static void injectCameraAdapter(MonitorFragment instance, AnalyticsTracker cameraAdapter) {
    instance.cameraAdapter = cameraAdapter;
  }

  public static void injectStreams(MonitorFragment instance, HttpDataChannelFragment streams) {
    instance.streams = streams;
  }

  public static void injectPreferences(MonitorFragment instance, SharedPreferences prefs) {
    instance.prefs = prefs;
  }

  public static void injectConnection(MonitorFragment instance, WebRtcClient connection) {
    instance.connection = connection;
  }
}
