package com.pelvoto.vision;

import android.app.Application;

/**
 * Builds a ProximityChecker from the module and the Application supplied by the given provider.
 */
public final class ApplicationScopedProvider implements a9.a_2 {
  private final ActivityModule component;
  private final a9.a_2<Application> application;

  public ApplicationScopedProvider(ActivityModule component, a9.a_2<Application> application) {
    this.component = component;
    this.application = application;
  }

  public static ApplicationScopedProvider create(ActivityModule component, a9.a_2<Application> application) {
    return new ApplicationScopedProvider(component, application);
  }

  @Override
  public ProximityChecker get() {
    // The Application is fetched from its provider on every call, so nothing is held between
    // calls.
    return provideCameraStore(component, application.get());
  }
  
  public static ProximityChecker provideCameraStore(ActivityModule instance, Application api) {
    // Fails with this message if the module returns null.
    return a8.b_2.c(instance.provideCameraStore(api), "Cannot return null from a non-@Nullable @Provides method");
  }

}
