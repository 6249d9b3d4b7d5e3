package com.pelvoto.vision;

import android.app.Application;
import android.os.Handler;

import java.util.List;

import app.core.AppComponent;
import app.core.PreferenceExporter;
import app.core.ViewVisitor;

/**
 * Field-injects each screen or service through visit(...). Providers wrapped by a8.a_2.a are built
 * once in initialize, and module getters are checked for null on every use.
 */
public final class AppComponentBuilder implements ViewVisitor {
  private final AppComponent module;

  private a9.a_2<AppSettings> downloadManagerProvider;

  private a9.a_2<w7.g_2> settingsProvider;

  private a9.a_2<List<w7.k_2>> itemsProvider;

  private a9.a_2<Application> applicationProvider;

  private a9.a_2<AudioRouteReceiver> navigatorProvider;

  private a9.a_2<PreferenceExporter> dispatcherProvider;

  private a9.a_2<Handler> handlerProvider;

  private a9.a_2<SessionStore> sessionProvider;

  private a9.a_2<ProximityChecker> cameraProvider;

  private final ActivityModule appModule;

  private AppComponentBuilder(ActivityModule appModuleParam, AppComponent moduleParam) {
    this.module = moduleParam;
    this.appModule = appModuleParam;
    initialize(appModuleParam, moduleParam);
  }

  public static ComponentBuilder builder() {
    return new ComponentBuilder();
  }

  private ShareCameraItemDatabase provideDatabase() {
    return DatabaseProvider.create(appModule, a8.b_2.c(
            module.getApplication(), "Cannot return null from a non-@Nullable component method"));
  }

  private void initialize(final ActivityModule appModuleParam, final AppComponent moduleParam) {
    this.downloadManagerProvider = a8.a_2.a(InventoryProvider.create(appModuleParam));
    this.settingsProvider = a8.a_2.a(BillingClientProvider.create(appModuleParam));
    this.itemsProvider = a8.a_2.a(SkuListProvider.create(appModuleParam));
    // The assignment inside the argument also stores applicationProvider, which cameraProvider
    // below reuses. This line must therefore come before line 651.
    this.navigatorProvider =
        a8.a_2.a(
            NavigatorProvider.create(appModuleParam,
                this.applicationProvider = new ApplicationFactory(moduleParam)));
    this.dispatcherProvider = a8.a_2.a(ExporterProvider.create(appModuleParam));
    this.handlerProvider = a8.a_2.a(HandlerProvider.create(appModuleParam));
    this.sessionProvider = a8.a_2.a(AnalyticsProvider.create(appModuleParam));
    this.cameraProvider =
        a8.a_2.a(
            ApplicationScopedProvider.create(appModuleParam, applicationProvider));
  }

  @Override
  public void visit(RecordingsFragment recordingsFragment) {
    injectAlertFragment(recordingsFragment);
  }

  @Override
  public void visit(CameraSettingsFragment setupFragment) {
    injectSetupFragment(setupFragment);
  }

  @Override
  public void visit(LoginFragment settingsView) {
    injectSettingsView(settingsView);
  }

  @Override
  public void visit(MonitorFragment camerasFragment) {
    injectCamerasFragment(camerasFragment);
  }

  @Override
  public void visit(ShareCameraFragment pairFragment) {
    injectPairFragment(pairFragment);
  }

  @Override
  public void visit(CameraActivity cameraActivity) {
    injectCameraActivity(cameraActivity);
  }

  @Override
  public void visit(MotionZoneFragment listFragment) {
    injectListFragment(listFragment);
  }

  @Override
  public void visit(DeleteRecordingsDialogFragment eventFragment) {
    injectEventFragment(eventFragment);
  }

  @Override
  public void visit(AppSettings2 castService) {
    injectCastService(castService);
  }

  @Override
  public void visit(MainActivity cameraActivity) {
    injectMainActivity(cameraActivity);
  }

  @Override
  public void visit(StoreFragment detailFragment) {
    injectDetailFragment(detailFragment);
  }

  @Override
  public void visit(MotionDetector watchFragment) {
    injectWatchFragment(watchFragment);
  }

  @Override
  public void visit(AppSettings appSettings) {
    injectDownloadService(appSettings);
  }

  @Override
  public void visit(RecordingsFilterDialogFragment premiumFragment) {
    injectLiveFragment(premiumFragment);
  }

  @Override
  public void visit(CamerasFragment dialogFragment) {
    injectDialogFragment(dialogFragment);
  }

  @Override
  public void visit(MainSettingsFragment syncView) {
    injectSyncView(syncView);
  }

  @Override
  public void visit(LocalCameraSettingsFragment localCameraSettingsFragment) {
    injectLocalCameraSettingsFragment(localCameraSettingsFragment);
  }

  @Override
  public void visit(PlaybackFragment playbackFragment) {
    injectPlaybackFragment(playbackFragment);
  }

  private AppSettings injectDownloadService(AppSettings instance) {
    AppSettingsFieldInjector.setAppSettings(instance, a8.b_2.c(
            module.getAppSettings(), "Cannot return null from a non-@Nullable component method"));
    AppSettingsFieldInjector.setCameraSessions(instance, a8.b_2.c(
            module.getCameraSessions(), "Cannot return null from a non-@Nullable component method"));
    AppSettingsFieldInjector.setSessionStore(instance, sessionProvider.get());
    AppSettingsFieldInjector.setDeviceCredentials(instance, a8.b_2.c(
            module.getDeviceCredentials(), "Cannot return null from a non-@Nullable component method"));
    AppSettingsFieldInjector.setSensorRepository(instance, a8.b_2.c(
            module.getSensorRepository(), "Cannot return null from a non-@Nullable component method"));
    AppSettingsFieldInjector.setCameraRepository(instance, a8.b_2.c(
            module.getCameraRepository(), "Cannot return null from a non-@Nullable component method"));
    AppSettingsFieldInjector.setPreferenceExporter(instance, dispatcherProvider.get());
    AppSettingsFieldInjector.setExecutor(instance, a8.b_2.c(
            module.getExecutor(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  private AppSettings2 injectCastService(AppSettings2 instance) {
    ConfigFieldInjector.setPreferences(instance, a8.b_2.c(
            module.getPreferences(), "Cannot return null from a non-@Nullable component method"));
    ConfigFieldInjector.setRemoteConfig(instance, RemoteConfigProviderFactory.provideRemoteConfig(appModule));
    return instance;
  }

  private StoreFragment injectDetailFragment(StoreFragment instance) {
    StoreFragmentInjector.setBillingHelper(instance, settingsProvider.get());
    StoreFragmentInjector.setSkus(instance, itemsProvider.get());
    StoreFragmentInjector.setPreferences(instance, a8.b_2.c(
            module.getPreferences(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  private LocalCameraSettingsFragment injectLocalCameraSettingsFragment(LocalCameraSettingsFragment instance) {
    LocalCameraFieldInjector.injectInitialName(instance, a8.b_2.c(
            module.getVersion(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  private LoginFragment injectSettingsView(LoginFragment instance) {
    RemoteConfigInjector.setPreferences(instance, a8.b_2.c(
            module.getPreferences(), "Cannot return null from a non-@Nullable component method"));
    RemoteConfigInjector.setFirebaseConfig(instance,  RemoteConfigProviderFactory.provideRemoteConfig(appModule));
    return instance;
  }

  private MainSettingsFragment injectSyncView(MainSettingsFragment instance) {
    SettingsInjector.assignPreferences(instance, a8.b_2.c(
            module.getPreferences(), "Cannot return null from a non-@Nullable component method"));
    SettingsInjector.assignVersion(instance, a8.b_2.c(
            module.getVersion(), "Cannot return null from a non-@Nullable component method"));
    SettingsInjector.assignPreferenceExporter(instance, dispatcherProvider.get());
    return instance;
  }

  private RecordingsFilterDialogFragment injectLiveFragment(RecordingsFilterDialogFragment instance) {
    FragmentSettingsInjector.injectSettings(instance, a8.b_2.c(
            module.getSensorRepository(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  private MonitorFragment injectCamerasFragment(MonitorFragment instance) {
    CameraFragmentInjector.setAppSettings(instance, a8.b_2.c(
            module.getAppSettings(), "Cannot return null from a non-@Nullable component method"));
    CameraFragmentInjector.setDownloadManager(instance, downloadManagerProvider.get());
    CameraFragmentInjector.setNavigator(instance, navigatorProvider.get());
    CameraFragmentInjector.setPreferences(instance, a8.b_2.c(
            module.getPreferences(), "Cannot return null from a non-@Nullable component method"));
    CameraFragmentInjector.setCameraRepository(instance, a8.b_2.c(
            module.getCameraRepository(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  private RecordingsFragment injectAlertFragment(RecordingsFragment instance) {
    RecordingsFragmentInjector.setSensorRepository(instance, a8.b_2.c(
            module.getSensorRepository(), "Cannot return null from a non-@Nullable component method"));
    RecordingsFragmentInjector.setCameraRepository(instance, a8.b_2.c(
            module.getCameraRepository(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  private CameraSettingsFragment injectSetupFragment(CameraSettingsFragment instance) {
    CameraSettingsFieldSetter.setTag(instance, a8.b_2.c(
            module.getVersion(), "Cannot return null from a non-@Nullable component method"));
    CameraSettingsFieldSetter.setCameraList(instance, a8.b_2.c(
            module.getCameraRepository(), "Cannot return null from a non-@Nullable component method"));
    CameraSettingsFieldSetter.setPreferences(instance, a8.b_2.c(
            module.getPreferences(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  private MotionZoneFragment injectListFragment(MotionZoneFragment instance) {
    MotionZoneFieldInjector.setAppSettings(instance, a8.b_2.c(
            module.getAppSettings(), "Cannot return null from a non-@Nullable component method"));
    MotionZoneFieldInjector.setDownloadManager(instance, downloadManagerProvider.get());
    MotionZoneFieldInjector.setNavigator(instance, navigatorProvider.get());
    MotionZoneFieldInjector.setPreferences(instance, a8.b_2.c(
            module.getPreferences(), "Cannot return null from a non-@Nullable component method"));
    MotionZoneFieldInjector.setCameraRepository(instance, a8.b_2.c(
            module.getCameraRepository(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  private DeleteRecordingsDialogFragment injectEventFragment(DeleteRecordingsDialogFragment instance) {
    FilterSettingsInjector.injectField(instance, a8.b_2.c(
            module.getCameraRepository(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  private CameraActivity injectCameraActivity(CameraActivity instance) {
    // The navigator slot receives the module's AppSettings. The name of the slot and the type of
    // the value differ, and the injector's signature is what fixes the match.
    CameraActivityInjector.setNavigator(instance, a8.b_2.c(
            module.getAppSettings(), "Cannot return null from a non-@Nullable component method"));
    CameraActivityInjector.setPreferences(instance, a8.b_2.c(
            module.getPreferences(), "Cannot return null from a non-@Nullable component method"));
    CameraActivityInjector.setViewModel(instance, navigatorProvider.get());
    CameraActivityInjector.setRepository(instance, a8.b_2.c(
            module.getWebRtcFactory(), "Cannot return null from a non-@Nullable component method"));
    CameraActivityInjector.setUiExecutor(instance, a8.b_2.c(
            module.getExecutor(), "Cannot return null from a non-@Nullable component method"));
    CameraActivityInjector.setIoExecutor(instance, a8.b_2.c(
            module.getBackgroundExecutor(), "Cannot return null from a non-@Nullable component method"));
    CameraActivityInjector.setDatabase(instance, provideDatabase());
    return instance;
  }

  private ShareCameraFragment injectPairFragment(ShareCameraFragment instance) {
    ShareCameraFieldInjector.setListProvider(instance, ProvidesNonNullFactory.provideNonNull(appModule));
    ShareCameraFieldInjector.setCameraRepository(instance, a8.b_2.c(
            module.getCameraRepository(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  private CamerasFragment injectDialogFragment(CamerasFragment instance) {
    CamerasFragmentInjector.setDownloadManager(instance, downloadManagerProvider.get());
    CamerasFragmentInjector.setCameraRepository(instance, a8.b_2.c(
            module.getCameraRepository(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  /**
   * Supplies the four fields PlaybackFragment reads. This must run in its onCreate before any
   * lifecycle method uses them.
   */
  private PlaybackFragment injectPlaybackFragment(PlaybackFragment instance) {
    ServiceFieldInjector2.injectDispatcher(instance, a8.b_2.c(
            module.getAppSettings(), "Cannot return null from a non-@Nullable component method"));
    ServiceFieldInjector2.injectSettings(instance, downloadManagerProvider.get());
    ServiceFieldInjector2.injectCallback(instance, navigatorProvider.get());
    ServiceFieldInjector2.injectHandler(instance, handlerProvider.get());
    return instance;
  }

  private MotionDetector injectWatchFragment(MotionDetector instance) {
    ServiceFieldInjector.setEngine(instance, a8.b_2.c(
            module.getFrameCodec(), "Cannot return null from a non-@Nullable component method"));
    ServiceFieldInjector.setViewModel(instance, cameraProvider.get());
    ServiceFieldInjector.setSharedPreferences(instance, a8.b_2.c(
            module.getPreferences(), "Cannot return null from a non-@Nullable component method"));
    ServiceFieldInjector.setNavigator(instance, a8.b_2.c(
            module.getAppSettings(), "Cannot return null from a non-@Nullable component method"));
    ServiceFieldInjector.setRepository(instance, a8.b_2.c(
            module.getWebRtcFactory(), "Cannot return null from a non-@Nullable component method"));
    ServiceFieldInjector.setExecutor(instance, a8.b_2.c(
            module.getBackgroundExecutor(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  private MainActivity injectMainActivity(MainActivity instance) {
    MainActivityInjector.injectSocketEndpoint(instance, a8.b_2.c(
            module.getAppSettings(), "Cannot return null from a non-@Nullable component method"));
    MainActivityInjector.injectTaskRunner(instance, a8.b_2.c(
            module.getWebRtcFactory(), "Cannot return null from a non-@Nullable component method"));
    MainActivityInjector.injectNotifier(instance, downloadManagerProvider.get());
    MainActivityInjector.injectHttpClient(instance, settingsProvider.get());
    MainActivityInjector.injectCameraList(instance, itemsProvider.get());
    MainActivityInjector.injectSession(instance, navigatorProvider.get());
    MainActivityInjector.injectAppSettings(instance, a8.b_2.c(
            module.getCameraRepository(), "Cannot return null from a non-@Nullable component method"));
    MainActivityInjector.injectRemoteConfig(instance, RemoteConfigProviderFactory.provideRemoteConfig(appModule));
    MainActivityInjector.injectCameraHelper(instance, dispatcherProvider.get());
    return instance;
  }

  private static class ApplicationFactory implements a9.a_2<Application> {
    private final AppComponent module;

    ApplicationFactory(AppComponent module) {
      this.module = module;
    }

    @Override
    public Application get() {
      return a8.b_2.c(
          module.getApplication(), "Cannot return null from a non-@Nullable component method");
    }
  }

  /**
   * A builder for {@link ViewVisitor}.
   */
  public static final class ComponentBuilder {
    private ActivityModule appModule;

    private AppComponent module;

    private ComponentBuilder() {
    }

    /**
     * Both modules are required. build fails if either setter was not called.
     */
    public ViewVisitor build() {
      a8.b_2.a(appModule, ActivityModule.class);
      a8.b_2.a(module, AppComponent.class);
      return new AppComponentBuilder(appModule, module);
    }

    public ComponentBuilder setAppModule(ActivityModule appModule) {
      this.appModule = a8.b_2.b(appModule);
      return this;
    }

    public ComponentBuilder setModule(AppComponent module) {
      this.module = a8.b_2.b(module);
      return this;
    }
  }
}
