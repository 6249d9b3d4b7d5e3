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
    playbackFragment.audioRouteReceiver = (AudioRouteReceiver) audioRouteReceiver;
  }

  /**
   * Stored as given, null included. The last call wins.
   */
  public static void injectHandler(PlaybackFragment playbackFragment, Handler handler) {
    playbackFragment.handler = handler;
  }

  /**
   * The HttpDataChannelFragment is stored in the presenter field.
   */
  public static void injectHttpDataChannelFragment(PlaybackFragment playbackFragment, HttpDataChannelFragment httpDataChannelFragment) {
    playbackFragment.presenter = httpDataChannelFragment;
  }

  public static void injectWebRtcClient(PlaybackFragment playbackFragment, WebRtcClient webRtcClient) {
    playbackFragment.webRtcClient = webRtcClient;
  }

}
