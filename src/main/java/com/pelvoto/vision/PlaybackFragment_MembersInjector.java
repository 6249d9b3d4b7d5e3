package com.pelvoto.vision;

import android.os.Handler;

/**
 * Injects the dependencies of {@link PlaybackFragment}.
 */
public final class PlaybackFragment_MembersInjector {

  /**
   * The receiver is cast unchecked, so passing anything but an AudioRouteReceiver fails here with
   * ClassCastException.
   */
  public static void injectAudioRouteReceiver(PlaybackFragment playbackFragment, Object audioRouteReceiver) {
    playbackFragment.sessionTracker = (AudioRouteReceiver) audioRouteReceiver;
  }

  public static void injectHandler(PlaybackFragment playbackFragment, Handler handler) {
    playbackFragment.handler = handler;
  }

  /**
   * Field names do not match the types stored; the HttpDataChannelFragment goes into fileManager.
   */
  public static void injectHttpDataChannelFragment(PlaybackFragment playbackFragment, HttpDataChannelFragment httpDataChannelFragment) {
    playbackFragment.fileManager = httpDataChannelFragment;
  }

  /**
   * The WebRtcClient is stored in the field named cacheManager.
   */
  public static void injectWebRtcClient(PlaybackFragment playbackFragment, WebRtcClient webRtcClient) {
    playbackFragment.cacheManager = webRtcClient;
  }

}
