/*
 * Provides the HashMap of DataChannelSource entries by passing a WebRtcClient and an Executor from
 * its two providers to AppModule.createDataChannelSources. A null map throws NullPointerException.
 * The factory itself caches nothing; AppComponentImpl wraps it in DoubleCheck so the map is built
 * once.
 */
package com.pelvoto.vision;

import dagger.internal.Preconditions;

import java.util.HashMap;
import java.util.concurrent.Executor;

import javax.inject.Provider;

public final class TrackerMapFactory implements Provider<HashMap<String, DataChannelSource>> {
  private final AppModule module;

  private final Provider<WebRtcClient> webRtcClientProvider;

  private final Provider<Executor> executorProvider;

  public TrackerMapFactory(AppModule module, Provider<WebRtcClient> webRtcClientProvider, Provider<Executor> executorProvider) {
    this.module = module;
    this.webRtcClientProvider = webRtcClientProvider;
    this.executorProvider = executorProvider;
  }

  public static TrackerMapFactory create(AppModule module, Provider<WebRtcClient> webRtcClientProvider, Provider<Executor> executorProvider) {
    return new TrackerMapFactory(module, webRtcClientProvider, executorProvider);
  }

  /**
   * Builds the map from the shared WebRtcClient and executor; a null result from the module fails
   * with the given message.
   */
  public static HashMap<String, DataChannelSource> provideDataChannelSources(final AppModule module, WebRtcClient webRtcClient, Executor executor) {
    return Preconditions.checkNotNull(module.createDataChannelSources(webRtcClient, executor), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public HashMap<String, DataChannelSource> get() {
    // Both providers are resolved on each call; under AppComponentImpl they are
    // DoubleCheck-wrapped, so the map gets the same client and executor that the component's
    // getters return.
    return provideDataChannelSources(module, webRtcClientProvider.get(), executorProvider.get());
  }
}
