/*
 * Static setters that write dependencies directly into CameraActivity's package-visible fields.
 * Each method assigns exactly one field and does no null checking, so any value passed, including
 * null, is stored as given.
 */
package com.pelvoto.vision;

import android.content.SharedPreferences;

import java.util.concurrent.Executor;

import app.core.WebRtcFactory;

public final class CameraActivityInjector {
   public static void injectAudioRouteReceiver(CameraActivity instance, Object audioRouteReceiver) {
      // The argument arrives as Object and is cast here, so passing anything other than an
      // AudioRouteReceiver throws ClassCastException.
      instance.audioRouteReceiver = (AudioRouteReceiver) audioRouteReceiver;
   }

   public static void injectBackgroundExecutor(CameraActivity instance, Executor backgroundExecutor) {
      instance.backgroundExecutor = backgroundExecutor;
   }

   public static void injectMessageExecutor(CameraActivity instance, Executor messageExecutor) {
      instance.messageExecutor = messageExecutor;
   }

   public static void injectWebRtcFactory(CameraActivity instance, WebRtcFactory webRtcFactory) {
      instance.webRtcFactory = webRtcFactory;
   }

   /**
    * The database is stored in the field named shareDatabase.
    */
   public static void injectDatabase(CameraActivity instance, ShareCameraItemDatabase database) {
      instance.shareDatabase = database;
   }

   public static void injectPrefs(CameraActivity instance, SharedPreferences prefs) {
      instance.prefs = prefs;
   }

   public static void injectWebRtcClient(CameraActivity instance, WebRtcClient webRtcClient) {
      instance.webRtcClient = webRtcClient;
   }
}
