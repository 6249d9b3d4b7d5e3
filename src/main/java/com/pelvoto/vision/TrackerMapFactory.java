package com.pelvoto.vision;

import dagger.internal.Preconditions;

import java.util.HashMap;
import java.util.concurrent.Executor;

import javax.inject.Provider;

public final class TrackerMapFactory implements Provider<HashMap<String, DataChannelSource>> {
  private final AppModule module;

  private final Provider<WebRtcClient> dispatcherProvider;

  private final Provider<Executor> executorProvider;

  public TrackerMapFactory(AppModule module, Provider<WebRtcClient> dispatcherProvider, Provider<Executor> executorProvider) {
    this.module = module;
    this.dispatcherProvider = dispatcherProvider;
    this.executorProvider = executorProvider;
  }

  public static TrackerMapFactory create(AppModule module, Provider<WebRtcClient> dispatcherProvider, Provider<Executor> executorProvider) {
    return new TrackerMapFactory(module, dispatcherProvider, executorProvider);
  }

  /**
   * Builds the map from the shared dispatcher and executor; a null result from the module fails
   * with the given message.
   */
  public static HashMap<String, DataChannelSource> provideTrackers(final AppModule module, WebRtcClient dispatcher, Executor executor) {
    return Preconditions.checkNotNull(module.createSessionCache(dispatcher, executor), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public HashMap<String, DataChannelSource> get() {
    return provideTrackers(module, dispatcherProvider.get(), executorProvider.get());
  }
}
