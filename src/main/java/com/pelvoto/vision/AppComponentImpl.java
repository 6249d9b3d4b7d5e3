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

  private Provider<WebRtcFactory> locationClientProvider;

  private Provider<WebRtcClient> dispatcherProvider;

  private Provider<Executor> ioExecutorProvider;

  private Provider<FrameCodec> networkProvider;

  private Provider<HashMap<String, DataChannelSource>> trackersProvider;

  private Provider<SharedPreferences> sharedPreferencesProvider;

  private Provider<String> nameProvider;

  private Provider<AnalyticsTracker> trackerProvider;

  private Provider<EventListAdapter> deviceSettingsProvider;

  private Provider<DeviceCredentials> appServiceProvider;

  private AppComponentImpl(AppModule appModuleParam) {

    initialize(appModuleParam);
  }

  public static AppComponentBuilder builder() {
    return new AppComponentBuilder();
  }

  /**
   * Order matters: a provider must be assigned before it is passed into a factory that depends on
   * it, as executorProvider is before locationClientProvider and dispatcherProvider.
   */
  private void initialize(final AppModule appModuleParam) {
    this.applicationProvider = DoubleCheck.provider(ApplicationProvider.create(appModuleParam));
    this.executorProvider = DoubleCheck.provider(ExecutorFactory.create(appModuleParam));
    this.locationClientProvider = DoubleCheck.provider(ExecutorProviderFactory.create(appModuleParam,
        executorProvider));
    this.dispatcherProvider = DoubleCheck.provider(ProvidedInstanceFactory.create(appModuleParam,
        locationClientProvider, executorProvider));
    this.ioExecutorProvider = DoubleCheck.provider(ExecutorProvider.create(appModuleParam));
    this.networkProvider = DoubleCheck.provider(ServiceProviderFactory.create(appModuleParam));
    // Depends on dispatcherProvider and executorProvider, so it must stay after both assignments.
    this.trackersProvider = DoubleCheck.provider(TrackerMapFactory.create(appModuleParam, dispatcherProvider,
        executorProvider));
    this.sharedPreferencesProvider = DoubleCheck.provider(SharedPreferencesProviderFactory.create(appModuleParam));
    this.nameProvider = DoubleCheck.provider(StringProvider.create(appModuleParam));
    this.trackerProvider = DoubleCheck.provider(TrackerFactory.create(appModuleParam));
    this.deviceSettingsProvider = DoubleCheck.provider(ApiServiceProvider.create(appModuleParam));
    this.appServiceProvider = DoubleCheck.provider(ConfigProvider.create(appModuleParam));
  }

  @Override
  public Application getApplication() {
    return applicationProvider.get();
  }

  @Override
  public AnalyticsTracker getCameraRepository() {
    return trackerProvider.get();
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
  public WebRtcClient getAppSettings() {
    return dispatcherProvider.get();
  }

  @Override
  public HashMap<String, DataChannelSource> getCameraSessions() {
    return trackersProvider.get();
  }

  @Override
  public FrameCodec getFrameCodec() {
    return networkProvider.get();
  }

  @Override
  public DeviceCredentials getDeviceCredentials() {
    return appServiceProvider.get();
  }

  @Override
  public Executor getBackgroundExecutor() {
    return ioExecutorProvider.get();
  }

  @Override
  public EventListAdapter getSensorRepository() {
    return deviceSettingsProvider.get();
  }

  @Override
  public WebRtcFactory getWebRtcFactory() {
    return locationClientProvider.get();
  }

  @Override
  public String getVersion() {
    return nameProvider.get();
  }

  public static final class AppComponentBuilder {
    private AppModule appModule;

    private AppComponentBuilder() {
    }

    public AppComponent build() {
      // Checks that appModule was set before building; build() cannot go ahead with the module
      // left unset.
      Preconditions.checkBuilderRequirement(appModule, AppModule.class);
      return new AppComponentImpl(appModule);
    }

    public AppComponentBuilder appModule(AppModule appModule) {
      // Checked at set time as well, so the builder never stores a null module here.
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }
  }
}
