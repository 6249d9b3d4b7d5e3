package com.pelvoto.vision;

import android.os.Handler;

/**
 * Injects the dependencies of {@link PlaybackFragment}.
 */
public final class ServiceFieldInjector2 {

  /**
   * The callback is cast unchecked, so passing anything but an AudioRouteReceiver fails here with
   * ClassCastException.
   */
  public static void injectCallback(PlaybackFragment playbackFragment, Object callback) {
    playbackFragment.audioRouteReceiver = (AudioRouteReceiver) callback;
  }

  public static void injectHandler(PlaybackFragment playbackFragment, Handler handler) {
    playbackFragment.handler = handler;
  }

  public static void injectSettings(PlaybackFragment playbackFragment, HttpDataChannelFragment appSettings) {
    playbackFragment.presenter = appSettings;
  }

  public static void injectDispatcher(PlaybackFragment playbackFragment, WebRtcClient requestDispatcher) {
    playbackFragment.webRtcClient = requestDispatcher;
  }

}
