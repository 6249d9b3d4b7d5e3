package com.pelvoto.vision;

import android.app.Application;
import android.content.SharedPreferences;

import app.core.AppComponent;
import app.core.DeviceCredentials;
import app.core.FrameCodec;
import app.core.WebRtcFactory;

import java.util.HashMap;
import java.util.concurrent.Executor;

/**
 * Wires every provider once at construction; each is wrapped by a8.a_2.a, so get() hands out the
 * instance built for this component.
 */
public final class AppComponentImpl implements AppComponent {
  private a9.a_2<Application> applicationProvider;

  private a9.a_2<Executor> executorProvider;

  private a9.a_2<WebRtcFactory> locationClientProvider;

  private a9.a_2<WebRtcClient> dispatcherProvider;

  private a9.a_2<Executor> ioExecutorProvider;

  private a9.a_2<FrameCodec> networkProvider;

  private a9.a_2<HashMap<String, DataChannelSource>> trackersProvider;

  private a9.a_2<SharedPreferences> sharedPreferencesProvider;

  private a9.a_2<String> nameProvider;

  private a9.a_2<AnalyticsTracker> trackerProvider;

  private a9.a_2<EventListAdapter> deviceSettingsProvider;

  private a9.a_2<DeviceCredentials> appServiceProvider;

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
    this.applicationProvider = a8.a_2.a(ApplicationProvider.create(appModuleParam));
    this.executorProvider = a8.a_2.a(ExecutorFactory.create(appModuleParam));
    this.locationClientProvider = a8.a_2.a(ExecutorProviderFactory.create(appModuleParam,
        executorProvider));
    this.dispatcherProvider = a8.a_2.a(ProvidedInstanceFactory.create(appModuleParam,
        locationClientProvider, executorProvider));
    this.ioExecutorProvider = a8.a_2.a(ExecutorProvider.create(appModuleParam));
    this.networkProvider = a8.a_2.a(ServiceProviderFactory.create(appModuleParam));
    // Depends on dispatcherProvider and executorProvider, so it must stay after both assignments.
    this.trackersProvider = a8.a_2.a(TrackerMapFactory.create(appModuleParam, dispatcherProvider,
        executorProvider));
    this.sharedPreferencesProvider = a8.a_2.a(SharedPreferencesProviderFactory.create(appModuleParam));
    this.nameProvider = a8.a_2.a(StringProvider.create(appModuleParam));
    this.trackerProvider = a8.a_2.a(TrackerFactory.create(appModuleParam));
    this.deviceSettingsProvider = a8.a_2.a(ApiServiceProvider.create(appModuleParam));
    this.appServiceProvider = a8.a_2.a(ConfigProvider.create(appModuleParam));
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
      a8.b_2.a(appModule, AppModule.class);
      return new AppComponentImpl(appModule);
    }

    public AppComponentBuilder appModule(AppModule appModule) {
      // Checked at set time as well, so the builder never stores a null module here.
      this.appModule = a8.b_2.b(appModule);
      return this;
    }
  }
}
