/*
 * Builds the app's screens and services by field injection: a caller passes an object to one of
 * the visit overloads, which forwards it to a matching inject method that fills its fields. Values
 * come from three sources. Getters on the AppComponent delegate are read and checked for null on
 * every call. Static factory methods taking the ActivityModule are called anew each time. The
 * providers built in initialize are memoized, so one component hands the same instance to every
 * object it injects. ComponentBuilder must be given both modules before build, which constructs
 * the component and runs initialize once.
 */
package com.pelvoto.vision;

import android.app.Application;
import android.os.Handler;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import java.util.List;

import javax.inject.Provider;

import app.core.AppComponent;
import app.core.PreferenceExporter;
import app.core.ViewVisitor;
import billing.BillingHelper;
import billing.SkuDetails;

/**
 * Field-injects each screen or service through visit(...). Providers wrapped by DoubleCheck are built
 * once in initialize, and module getters are checked for null on every use.
 */
public final class AppComponentBuilder implements ViewVisitor {
  /**
   * Delegate for most dependencies. Its getters are called at each injection rather than cached,
   * and a null result throws NullPointerException with the message shown, leaving any fields set
   * before it in place.
   */
  private final AppComponent module;

  /**
   * Shared by MonitorFragment, MotionZoneFragment, CameraListFragment, PlaybackFragment and
   * MainActivity; because initialize wraps it in DoubleCheck, all of them within one component get
   * the same object.
   */
  private Provider<HttpDataChannelFragment> httpDataChannelFragmentProvider;

  /**
   * Memoized; given to StoreFragment as its billing helper and to MainActivity through
   * injectHttpClient, so both hold the same object.
   */
  private Provider<BillingHelper> settingsProvider;

  /**
   * Memoized list handed to StoreFragment and MainActivity; both receive the same List object, so
   * a change made through one reference is seen through the other.
   */
  private Provider<List<SkuDetails>> itemsProvider;

  /**
   * Not memoized: each get asks the AppComponent for the application again.
   */
  private Provider<Application> applicationProvider;

  /**
   * Memoized; the same receiver goes to MonitorFragment, MotionZoneFragment, CameraActivity,
   * PlaybackFragment and MainActivity, and PlaybackFragment calls enableSpeakerphone and restore
   * on this shared object.
   */
  private Provider<AudioRouteReceiver> audioRouteReceiverProvider;

  private Provider<PreferenceExporter> preferenceExporterProvider;

  private Provider<Handler> handlerProvider;

  private Provider<ImageLoader> imageLoaderProvider;

  private Provider<ProximityChecker> proximityCheckerProvider;

  /**
   * Passed to static provide methods at each use; this class keeps none of their results, so each
   * injected object gets whatever the factory returns on that call.
   */
  private final ActivityModule activityModule;

  /**
   * Private, so instances come only from ComponentBuilder.build, which has already rejected null
   * modules; initialize runs here, so every provider field is set before any visit call.
   */
  private AppComponentBuilder(ActivityModule activityModuleParam, AppComponent moduleParam) {
    this.module = moduleParam;
    this.activityModule = activityModuleParam;
    initialize(activityModuleParam, moduleParam);
  }

  /**
   * Each call returns a new, empty builder.
   */
  public static ComponentBuilder builder() {
    return new ComponentBuilder();
  }

  /**
   * Not cached here: every CameraActivity injection calls this and goes through
   * DatabaseProvider_Factory again. The application argument fails with NullPointerException if
   * the AppComponent returns null.
   */
  private ShareCameraItemDatabase provideDatabase() {
    return DatabaseProvider_Factory.provideDatabase(activityModule, Preconditions.checkNotNull(
            module.getApplication(), "Cannot return null from a non-@Nullable component method"));
  }

  /**
   * DoubleCheck calls the wrapped factory on the first get and returns that same object
   * afterwards, making these per-component singletons; the objects are made lazily, on the first
   * injection that needs them, not here.
   */
  private void initialize(final ActivityModule activityModuleParam, final AppComponent moduleParam) {
    this.httpDataChannelFragmentProvider = DoubleCheck.provider(InventoryProvider.create(activityModuleParam));
    this.settingsProvider = DoubleCheck.provider(BillingClientProvider.create(activityModuleParam));
    this.itemsProvider = DoubleCheck.provider(ListProviderFactory.create(activityModuleParam));
    // The assignment inside the argument also stores applicationProvider, which
    // proximityCheckerProvider below reuses, so this line must come before that one.
    this.audioRouteReceiverProvider =
        DoubleCheck.provider(
            RecordingStoreFactory.create(activityModuleParam,
                this.applicationProvider = new ApplicationFactory(moduleParam)));
    this.preferenceExporterProvider = DoubleCheck.provider(Client_Factory.create(activityModuleParam));
    this.handlerProvider = DoubleCheck.provider(HandlerProvider.create(activityModuleParam));
    this.imageLoaderProvider = DoubleCheck.provider(AnalyticsProvider.create(activityModuleParam));
    // The application reaches ApplicationScopedProvider through the unmemoized ApplicationFactory,
    // but the proximity checker built from it is kept after the first get and given only to
    // MotionDetector.
    this.proximityCheckerProvider =
        DoubleCheck.provider(
            ApplicationScopedProvider.create(activityModuleParam, applicationProvider));
  }

  /**
   * Each visit overload only calls its inject method and drops the returned instance. Java picks
   * the overload from the argument's static type, so a caller must pass the concrete screen type.
   */
  @Override
  public void visit(EventListFragment eventListFragment) {
    injectEventListFragment(eventListFragment);
  }

  @Override
  public void visit(CameraSettingsFragment cameraSettingsFragment) {
    injectCameraSettingsFragment(cameraSettingsFragment);
  }

  @Override
  public void visit(LoginFragment loginFragment) {
    injectLoginFragment(loginFragment);
  }

  @Override
  public void visit(MonitorFragment monitorFragment) {
    injectMonitorFragment(monitorFragment);
  }

  @Override
  public void visit(ShareCameraFragment shareCameraFragment) {
    injectShareCameraFragment(shareCameraFragment);
  }

  @Override
  public void visit(CameraActivity cameraActivity) {
    injectCameraActivity(cameraActivity);
  }

  @Override
  public void visit(MotionZoneFragment motionZoneFragment) {
    injectMotionZoneFragment(motionZoneFragment);
  }

  @Override
  public void visit(DeleteRecordingsDialog deleteRecordingsDialog) {
    injectDeleteRecordingsDialog(deleteRecordingsDialog);
  }

  @Override
  public void visit(RateUsDialogFragment rateUsDialogFragment) {
    injectRateUsDialogFragment(rateUsDialogFragment);
  }

  @Override
  public void visit(MainActivity mainActivity) {
    injectMainActivity(mainActivity);
  }

  @Override
  public void visit(StoreFragment storeFragment) {
    injectStoreFragment(storeFragment);
  }

  @Override
  public void visit(MotionDetector motionDetector) {
    injectMotionDetector(motionDetector);
  }

  @Override
  public void visit(HttpDataChannelFragment httpDataChannelFragment) {
    injectHttpDataChannelFragment(httpDataChannelFragment);
  }

  @Override
  public void visit(FilterDialogFragment filterDialogFragment) {
    injectFilterDialogFragment(filterDialogFragment);
  }

  @Override
  public void visit(CameraListFragment cameraListFragment) {
    injectCameraListFragment(cameraListFragment);
  }

  @Override
  public void visit(MainSettingsFragment mainSettingsFragment) {
    injectMainSettingsFragment(mainSettingsFragment);
  }

  @Override
  public void visit(LocalCameraSettingsFragment localCameraSettingsFragment) {
    injectLocalCameraSettingsFragment(localCameraSettingsFragment);
  }

  @Override
  public void visit(PlaybackFragment playbackFragment) {
    injectPlaybackFragment(playbackFragment);
  }

  /**
   * Sets eight fields in a fixed order. Module getters are read on every call, while the image
   * loader and preference exporter come from memoized providers, so every HttpDataChannelFragment
   * injected by this component shares them.
   */
  private HttpDataChannelFragment injectHttpDataChannelFragment(HttpDataChannelFragment instance) {
    CameraPresenter_MembersInjector.injectWebRtcClient(instance, Preconditions.checkNotNull(
            module.getWebRtcClient(), "Cannot return null from a non-@Nullable component method"));
    CameraPresenter_MembersInjector.injectCaches(instance, Preconditions.checkNotNull(
            module.getDataChannelSources(), "Cannot return null from a non-@Nullable component method"));
    CameraPresenter_MembersInjector.injectImageLoader(instance, imageLoaderProvider.get());
    CameraPresenter_MembersInjector.injectDeviceCredentials(instance, Preconditions.checkNotNull(
            module.getDeviceCredentials(), "Cannot return null from a non-@Nullable component method"));
    CameraPresenter_MembersInjector.injectEventListAdapter(instance, Preconditions.checkNotNull(
            module.getEventListAdapter(), "Cannot return null from a non-@Nullable component method"));
    CameraPresenter_MembersInjector.injectAdapter(instance, Preconditions.checkNotNull(
            module.getCameraListAdapter(), "Cannot return null from a non-@Nullable component method"));
    CameraPresenter_MembersInjector.injectPreferenceExporter(instance, preferenceExporterProvider.get());
    CameraPresenter_MembersInjector.injectExecutor(instance, Preconditions.checkNotNull(
            module.getExecutor(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  /**
   * Remote config comes from a static factory call on each injection; this class does not keep it.
   */
  private RateUsDialogFragment injectRateUsDialogFragment(RateUsDialogFragment instance) {
    ConfigFieldInjector.setPreferences(instance, Preconditions.checkNotNull(
            module.getPreferences(), "Cannot return null from a non-@Nullable component method"));
    ConfigFieldInjector.setRemoteConfig(instance, RemoteConfigProviderFactory.provideRemoteConfig(activityModule));
    return instance;
  }

  /**
   * Billing helper and SKU list come from memoized providers, so they are the same objects
   * MainActivity receives.
   */
  private StoreFragment injectStoreFragment(StoreFragment instance) {
    StoreFragmentInjector.injectBillingHelper(instance, settingsProvider.get());
    StoreFragmentInjector.injectSkus(instance, itemsProvider.get());
    StoreFragmentInjector.injectPreferences(instance, Preconditions.checkNotNull(
            module.getPreferences(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  private LocalCameraSettingsFragment injectLocalCameraSettingsFragment(LocalCameraSettingsFragment instance) {
    LocalCameraFieldInjector.injectPreferencesName(instance, Preconditions.checkNotNull(
            module.getPreferencesName(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  private LoginFragment injectLoginFragment(LoginFragment instance) {
    RemoteConfigInjector.injectPrefs(instance, Preconditions.checkNotNull(
            module.getPreferences(), "Cannot return null from a non-@Nullable component method"));
    RemoteConfigInjector.injectRemoteConfig(instance,  RemoteConfigProviderFactory.provideRemoteConfig(activityModule));
    return instance;
  }

  /**
   * The preference exporter is the memoized one also given to MainActivity and
   * HttpDataChannelFragment.
   */
  private MainSettingsFragment injectMainSettingsFragment(MainSettingsFragment instance) {
    SettingsInjector.assignPreferences(instance, Preconditions.checkNotNull(
            module.getPreferences(), "Cannot return null from a non-@Nullable component method"));
    SettingsInjector.assignPreferenceName(instance, Preconditions.checkNotNull(
            module.getPreferencesName(), "Cannot return null from a non-@Nullable component method"));
    SettingsInjector.assignPreferenceExporter(instance, preferenceExporterProvider.get());
    return instance;
  }

  private FilterDialogFragment injectFilterDialogFragment(FilterDialogFragment instance) {
    FragmentSettingsInjector.injectEventListAdapter(instance, Preconditions.checkNotNull(
            module.getEventListAdapter(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  private MonitorFragment injectMonitorFragment(MonitorFragment instance) {
    MonitorFragment_MembersInjector.injectConnection(instance, Preconditions.checkNotNull(
            module.getWebRtcClient(), "Cannot return null from a non-@Nullable component method"));
    MonitorFragment_MembersInjector.injectStreams(instance, httpDataChannelFragmentProvider.get());
    MonitorFragment_MembersInjector.injectAudioRouteReceiver(instance, audioRouteReceiverProvider.get());
    MonitorFragment_MembersInjector.injectPreferences(instance, Preconditions.checkNotNull(
            module.getPreferences(), "Cannot return null from a non-@Nullable component method"));
    MonitorFragment_MembersInjector.injectCameraAdapter(instance, Preconditions.checkNotNull(
            module.getCameraListAdapter(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  /**
   * The repository field is filled from getCameraListAdapter, the same getter that supplies the
   * camera adapter of other screens.
   */
  private EventListFragment injectEventListFragment(EventListFragment instance) {
    EventListFragmentInjector.injectAdapter(instance, Preconditions.checkNotNull(
            module.getEventListAdapter(), "Cannot return null from a non-@Nullable component method"));
    EventListFragmentInjector.injectRepository(instance, Preconditions.checkNotNull(
            module.getCameraListAdapter(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  private CameraSettingsFragment injectCameraSettingsFragment(CameraSettingsFragment instance) {
    CameraSettingsFieldSetter.setPreferencesName(instance, Preconditions.checkNotNull(
            module.getPreferencesName(), "Cannot return null from a non-@Nullable component method"));
    CameraSettingsFieldSetter.setCameraList(instance, Preconditions.checkNotNull(
            module.getCameraListAdapter(), "Cannot return null from a non-@Nullable component method"));
    CameraSettingsFieldSetter.setPreferences(instance, Preconditions.checkNotNull(
            module.getPreferences(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  private MotionZoneFragment injectMotionZoneFragment(MotionZoneFragment instance) {
    MotionZoneFragment_MembersInjector.injectWebRtcClient(instance, Preconditions.checkNotNull(
            module.getWebRtcClient(), "Cannot return null from a non-@Nullable component method"));
    MotionZoneFragment_MembersInjector.injectPresenter(instance, httpDataChannelFragmentProvider.get());
    MotionZoneFragment_MembersInjector.injectAudioRouteReceiver(instance, audioRouteReceiverProvider.get());
    MotionZoneFragment_MembersInjector.injectPrefs(instance, Preconditions.checkNotNull(
            module.getPreferences(), "Cannot return null from a non-@Nullable component method"));
    MotionZoneFragment_MembersInjector.injectCameraAdapter(instance, Preconditions.checkNotNull(
            module.getCameraListAdapter(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  private DeleteRecordingsDialog injectDeleteRecordingsDialog(DeleteRecordingsDialog instance) {
    FilterSettingsInjector.injectAdapter(instance, Preconditions.checkNotNull(
            module.getCameraListAdapter(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  /**
   * Sets seven fields. The message executor comes from getExecutor and the background executor
   * from getBackgroundExecutor, two distinct getters, and the database is built through
   * provideDatabase at each injection.
   */
  private CameraActivity injectCameraActivity(CameraActivity instance) {
    CameraActivityInjector.injectWebRtcClient(instance, Preconditions.checkNotNull(
            module.getWebRtcClient(), "Cannot return null from a non-@Nullable component method"));
    CameraActivityInjector.injectPrefs(instance, Preconditions.checkNotNull(
            module.getPreferences(), "Cannot return null from a non-@Nullable component method"));
    CameraActivityInjector.injectAudioRouteReceiver(instance, audioRouteReceiverProvider.get());
    CameraActivityInjector.injectWebRtcFactory(instance, Preconditions.checkNotNull(
            module.getWebRtcFactory(), "Cannot return null from a non-@Nullable component method"));
    CameraActivityInjector.injectMessageExecutor(instance, Preconditions.checkNotNull(
            module.getExecutor(), "Cannot return null from a non-@Nullable component method"));
    CameraActivityInjector.injectBackgroundExecutor(instance, Preconditions.checkNotNull(
            module.getBackgroundExecutor(), "Cannot return null from a non-@Nullable component method"));
    CameraActivityInjector.injectDatabase(instance, provideDatabase());
    return instance;
  }

  private ShareCameraFragment injectShareCameraFragment(ShareCameraFragment instance) {
    // The shared-users adapter is made by a static factory at each injection, unlike the camera
    // adapter, which is read from the AppComponent.
    HostInjector.injectSharedUsersAdapter(instance, ProvidesNonNullFactory.provideShareCameraListAdapter(activityModule));
    HostInjector.injectCameraAdapter(instance, Preconditions.checkNotNull(
            module.getCameraListAdapter(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  private CameraListFragment injectCameraListFragment(CameraListFragment instance) {
    CameraListFragment_MembersInjector.injectPresenter(instance, httpDataChannelFragmentProvider.get());
    CameraListFragment_MembersInjector.injectAdapter(instance, Preconditions.checkNotNull(
            module.getCameraListAdapter(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  /**
   * Gives PlaybackFragment the handler that its video renderer posts events on; handlerProvider is
   * memoized and used only here.
   */
  private PlaybackFragment injectPlaybackFragment(PlaybackFragment instance) {
    PlaybackFragment_MembersInjector.injectWebRtcClient(instance, Preconditions.checkNotNull(
            module.getWebRtcClient(), "Cannot return null from a non-@Nullable component method"));
    PlaybackFragment_MembersInjector.injectHttpDataChannelFragment(instance, httpDataChannelFragmentProvider.get());
    PlaybackFragment_MembersInjector.injectAudioRouteReceiver(instance, audioRouteReceiverProvider.get());
    PlaybackFragment_MembersInjector.injectHandler(instance, handlerProvider.get());
    return instance;
  }

  /**
   * The executor field receives the background executor, not getExecutor; the proximity checker is
   * the memoized one built from the application provider.
   */
  private MotionDetector injectMotionDetector(MotionDetector instance) {
    ServiceFieldInjector.injectMotionEngine(instance, Preconditions.checkNotNull(
            module.getFrameCodec(), "Cannot return null from a non-@Nullable component method"));
    ServiceFieldInjector.injectProximityChecker(instance, proximityCheckerProvider.get());
    ServiceFieldInjector.injectPrefs(instance, Preconditions.checkNotNull(
            module.getPreferences(), "Cannot return null from a non-@Nullable component method"));
    ServiceFieldInjector.injectWebRtcClient(instance, Preconditions.checkNotNull(
            module.getWebRtcClient(), "Cannot return null from a non-@Nullable component method"));
    ServiceFieldInjector.injectWebRtcFactory(instance, Preconditions.checkNotNull(
            module.getWebRtcFactory(), "Cannot return null from a non-@Nullable component method"));
    ServiceFieldInjector.injectExecutor(instance, Preconditions.checkNotNull(
            module.getBackgroundExecutor(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  /**
   * Sets nine fields. The object injected as the HTTP client is the memoized BillingHelper and the
   * camera list is the memoized SKU list, so StoreFragment shares both.
   */
  private MainActivity injectMainActivity(MainActivity instance) {
    MainActivityInjector.injectWebRtcClient(instance, Preconditions.checkNotNull(
            module.getWebRtcClient(), "Cannot return null from a non-@Nullable component method"));
    MainActivityInjector.injectWebRtcFactory(instance, Preconditions.checkNotNull(
            module.getWebRtcFactory(), "Cannot return null from a non-@Nullable component method"));
    MainActivityInjector.injectHttpDataChannelFragment(instance, httpDataChannelFragmentProvider.get());
    MainActivityInjector.injectHttpClient(instance, settingsProvider.get());
    MainActivityInjector.injectCameraList(instance, itemsProvider.get());
    MainActivityInjector.injectHeadsetReceiver(instance, audioRouteReceiverProvider.get());
    MainActivityInjector.injectCameraAdapter(instance, Preconditions.checkNotNull(
            module.getCameraListAdapter(), "Cannot return null from a non-@Nullable component method"));
    MainActivityInjector.injectRemoteConfig(instance, RemoteConfigProviderFactory.provideRemoteConfig(activityModule));
    MainActivityInjector.injectPreferenceExporter(instance, preferenceExporterProvider.get());
    return instance;
  }

  /**
   * Adapts the AppComponent to Provider. It keeps no value, so get returns whatever getApplication
   * returns at that moment, or throws NullPointerException when that is null.
   */
  private static class ApplicationFactory implements Provider<Application> {
    private final AppComponent module;

    ApplicationFactory(AppComponent module) {
      this.module = module;
    }

    @Override
    public Application get() {
      return Preconditions.checkNotNull(
          module.getApplication(), "Cannot return null from a non-@Nullable component method");
    }
  }

  /**
   * A builder for {@link ViewVisitor}.
   */
  public static final class ComponentBuilder {
    /**
     * Both fields start null; build refuses to proceed until each setter has been called.
     */
    private ActivityModule activityModule;

    private AppComponent module;

    private ComponentBuilder() {
    }

    /**
     * checkBuilderRequirement throws IllegalStateException naming the missing module class. Each
     * successful build creates a new component with its own providers, so singletons are not
     * shared between two builds.
     */
    public ViewVisitor build() {
      Preconditions.checkBuilderRequirement(activityModule, ActivityModule.class);
      Preconditions.checkBuilderRequirement(module, AppComponent.class);
      return new AppComponentBuilder(activityModule, module);
    }

    /**
     * Null is rejected here with NullPointerException rather than at build; calling again replaces
     * the earlier module.
     */
    public ComponentBuilder activityModule(ActivityModule activityModule) {
      this.activityModule = Preconditions.checkNotNull(activityModule);
      return this;
    }

    public ComponentBuilder appComponent(AppComponent module) {
      this.module = Preconditions.checkNotNull(module);
      return this;
    }
  }
}
