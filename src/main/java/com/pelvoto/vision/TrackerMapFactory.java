package com.pelvoto.vision;

import java.util.HashMap;
import java.util.concurrent.Executor;

public final class TrackerMapFactory implements a9.a_2<HashMap<String, DataChannelSource>> {
  private final AppModule module;

  private final a9.a_2<WebRtcClient> dispatcherProvider;

  private final a9.a_2<Executor> executorProvider;

  public TrackerMapFactory(AppModule module, a9.a_2<WebRtcClient> dispatcherProvider, a9.a_2<Executor> executorProvider) {
    this.module = module;
    this.dispatcherProvider = dispatcherProvider;
    this.executorProvider = executorProvider;
  }

  public static TrackerMapFactory create(AppModule module, a9.a_2<WebRtcClient> dispatcherProvider, a9.a_2<Executor> executorProvider) {
    return new TrackerMapFactory(module, dispatcherProvider, executorProvider);
  }

  /**
   * Builds the map from the shared dispatcher and executor; a null result from the module fails
   * with the given message.
   */
  public static HashMap<String, DataChannelSource> provideTrackers(final AppModule module, WebRtcClient dispatcher, Executor executor) {
    return a8.b_2.c(module.createSessionCache(dispatcher, executor), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public HashMap<String, DataChannelSource> get() {
    return provideTrackers(module, dispatcherProvider.get(), executorProvider.get());
  }
}
