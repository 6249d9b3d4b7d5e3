/*
 * Builds the application-wide object graph from one required AppModule. AppComponentBuilder checks
 * that a module was supplied, the private constructor runs initialize once, and every getter then
 * just returns its provider's get(). Providers are created lazily on first get() and cached by
 * DoubleCheck, so later calls return the same object. Some providers feed others: the executor
 * goes into the WebRtc factory and client, and the client plus executor go into the data channel
 * map, so getters for these pieces return the exact instances the dependent objects were built
 * with.
 */
package com.pelvoto.vision;

import android.app.Application;
import android.content.SharedPreferences;

import app.core.AppComponent;
import app.core.DeviceCredentials;
import app.core.FrameCodec;
import app.core.WebRtcFactory;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import java.util.HashMap;
import java.util.concurrent.Executor;

import javax.inject.Provider;

/**
 * Wires every provider once at construction; each is wrapped by DoubleCheck, so get() hands out the
 * instance built for this component.
 */
public final class AppComponentImpl implements AppComponent {
  private Provider<Application> applicationProvider;

  private Provider<Executor> executorProvider;

  private Provider<WebRtcFactory> webRtcFactoryProvider;

  /**
   * Built from webRtcFactoryProvider and executorProvider, so the client holds the same factory
   * and executor that getWebRtcFactory and getExecutor return.
   */
  private Provider<WebRtcClient> webRtcClientProvider;

  /**
   * A provider separate from executorProvider; nothing else in this component is built from it.
   */
  private Provider<Executor> backgroundExecutorProvider;

  private Provider<FrameCodec> frameCodecProvider;

  /**
   * Because of DoubleCheck, every caller of getDataChannelSources gets the same HashMap, so
   * entries one caller puts or removes are seen by all others.
   */
  private Provider<HashMap<String, DataChannelSource>> dataChannelSourcesProvider;

  private Provider<SharedPreferences> sharedPreferencesProvider;

  private Provider<String> preferencesNameProvider;

  /**
   * Typed and provided as an AnalyticsTracker despite its name; getCameraListAdapter returns it.
   */
  private Provider<AnalyticsTracker> cameraListAdapterProvider;

  private Provider<EventListAdapter> eventListAdapterProvider;

  private Provider<DeviceCredentials> deviceCredentialsProvider;

  private AppComponentImpl(AppModule appModuleParam) {

    initialize(appModuleParam);
  }

  /**
   * The only way to get a component, since the constructor is private.
   */
  public static AppComponentBuilder builder() {
    return new AppComponentBuilder();
  }

  /**
   * Order matters: a provider must be assigned before it is passed into a factory that depends on
   * it, as executorProvider is before webRtcFactoryProvider and webRtcClientProvider.
   */
  private void initialize(final AppModule appModuleParam) {
    this.applicationProvider = DoubleCheck.provider(ApplicationProvider.create(appModuleParam));
    this.executorProvider = DoubleCheck.provider(ExecutorFactory.create(appModuleParam));
    // Receives executorProvider itself rather than an Executor, so the executor is only created
    // when the factory is first requested.
    this.webRtcFactoryProvider = DoubleCheck.provider(ExecutorProviderFactory.create(appModuleParam,
        executorProvider));
    this.webRtcClientProvider = DoubleCheck.provider(ProvidedInstanceFactory.create(appModuleParam,
        webRtcFactoryProvider, executorProvider));
    this.backgroundExecutorProvider = DoubleCheck.provider(ExecutorProvider.create(appModuleParam));
    this.frameCodecProvider = DoubleCheck.provider(ServiceProviderFactory.create(appModuleParam));
    // Depends on webRtcClientProvider and executorProvider, so it must stay after both assignments.
    this.dataChannelSourcesProvider = DoubleCheck.provider(TrackerMapFactory.create(appModuleParam, webRtcClientProvider,
        executorProvider));
    this.sharedPreferencesProvider = DoubleCheck.provider(SharedPreferencesProviderFactory.create(appModuleParam));
    this.preferencesNameProvider = DoubleCheck.provider(StringProvider.create(appModuleParam));
    this.cameraListAdapterProvider = DoubleCheck.provider(TrackerFactory.create(appModuleParam));
    this.eventListAdapterProvider = DoubleCheck.provider(ApiServiceProvider.create(appModuleParam));
    this.deviceCredentialsProvider = DoubleCheck.provider(ConfigProvider.create(appModuleParam));
  }

  @Override
  public Application getApplication() {
    return applicationProvider.get();
  }

  @Override
  public AnalyticsTracker getCameraListAdapter() {
    return cameraListAdapterProvider.get();
  }

  @Override
  public SharedPreferences getPreferences() {
    return sharedPreferencesProvider.get();
  }

  @Override
  public Executor getExecutor() {
    return executorProvider.get();
  }

  @Override
  public WebRtcClient getWebRtcClient() {
    return webRtcClientProvider.get();
  }

  @Override
  public HashMap<String, DataChannelSource> getDataChannelSources() {
    return dataChannelSourcesProvider.get();
  }

  @Override
  public FrameCodec getFrameCodec() {
    return frameCodecProvider.get();
  }

  @Override
  public DeviceCredentials getDeviceCredentials() {
    return deviceCredentialsProvider.get();
  }

  @Override
  public Executor getBackgroundExecutor() {
    return backgroundExecutorProvider.get();
  }

  @Override
  public EventListAdapter getEventListAdapter() {
    return eventListAdapterProvider.get();
  }

  @Override
  public WebRtcFactory getWebRtcFactory() {
    return webRtcFactoryProvider.get();
  }

  @Override
  public String getPreferencesName() {
    return preferencesNameProvider.get();
  }

  public static final class AppComponentBuilder {
    private AppModule appModule;

    private AppComponentBuilder() {
    }

    public AppComponent build() {
      // Throws IllegalStateException when appModule(...) was never called, so a component never
      // exists without a module.
      Preconditions.checkBuilderRequirement(appModule, AppModule.class);
      return new AppComponentImpl(appModule);
    }

    public AppComponentBuilder appModule(AppModule appModule) {
      // A null module fails here with NullPointerException, so the field stays null only if the
      // setter is skipped.
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }
  }
}
