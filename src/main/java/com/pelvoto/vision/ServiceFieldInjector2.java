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
    playbackFragment.sessionTracker = (AudioRouteReceiver) callback;
  }

  public static void injectHandler(PlaybackFragment playbackFragment, Handler handler) {
    playbackFragment.handler = handler;
  }

  /**
   * Field names do not match the types stored; the HttpDataChannelFragment goes into fileManager.
   */
  public static void injectSettings(PlaybackFragment playbackFragment, HttpDataChannelFragment appSettings) {
    playbackFragment.fileManager = appSettings;
  }

  /**
   * The WebRtcClient is stored in the field named cacheManager.
   */
  public static void injectDispatcher(PlaybackFragment playbackFragment, WebRtcClient requestDispatcher) {
    playbackFragment.cacheManager = requestDispatcher;
  }

}
