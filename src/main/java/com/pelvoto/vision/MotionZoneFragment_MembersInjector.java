/*
 * Static setters that fill MotionZoneFragment's package-visible injected fields, each assigning
 * the given value with no checks.
 */
package com.pelvoto.vision;

import android.content.SharedPreferences;

public final class MotionZoneFragment_MembersInjector {
  /**
   * The parameter is an Object cast to AudioRouteReceiver, so a value of another type fails here
   * with ClassCastException.
   */
  public static void injectAudioRouteReceiver(MotionZoneFragment instance, Object motionTracker) {
    instance.audioRouteReceiver = ((AudioRouteReceiver) motionTracker);
  }

  public static void injectCameraAdapter(MotionZoneFragment instance, AnalyticsTracker cameraAdapter) {
    instance.cameraAdapter = cameraAdapter;
  }

  public static void injectPresenter(MotionZoneFragment instance, HttpDataChannelFragment presenter) {
    instance.presenter = presenter;
  }

  public static void injectPrefs(MotionZoneFragment instance, SharedPreferences prefs) {
    instance.prefs = prefs;
  }

  public static void injectWebRtcClient(MotionZoneFragment instance, WebRtcClient streamSession) {
    instance.streamSession = streamSession;
  }
}
