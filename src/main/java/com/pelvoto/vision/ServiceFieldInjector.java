/*
 * Static setters that store dependencies into MotionDetector's fields, one field per method, with
 * no checks on the values passed.
 */
package com.pelvoto.vision;

import android.content.SharedPreferences;

import java.util.concurrent.Executor;

import app.core.FrameCodec;
import app.core.WebRtcFactory;

public final class ServiceFieldInjector {
  public static void injectExecutor(MotionDetector instance, Executor executor) {
    instance.executor = executor;
  }

  public static void injectMotionEngine(MotionDetector instance, FrameCodec motionEngine) {
    instance.motionEngine = motionEngine;
  }

  public static void injectProximityChecker(MotionDetector instance, Object proximityChecker) {
    // Cast from Object; an argument of another type throws ClassCastException.
    instance.proximityChecker = (ProximityChecker) proximityChecker;
  }

  public static void injectPrefs(MotionDetector instance, SharedPreferences prefs) {
    instance.prefs = prefs;
  }

  public static void injectWebRtcClient(MotionDetector instance, WebRtcClient webRtcClient) {
    instance.webRtcClient = webRtcClient;
  }

  /**
   * The WebRtcFactory is stored in the field named audioRecorder, not in a field named after its
   * type.
   */
  public static void injectWebRtcFactory(MotionDetector instance, WebRtcFactory audioRecorder) {
    instance.audioRecorder = audioRecorder;
  }
}
