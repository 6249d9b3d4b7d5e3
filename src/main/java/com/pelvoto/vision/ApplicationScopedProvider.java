/*
 * Adapts an ActivityModule to a Provider of ProximityChecker. get resolves the Application from
 * its own provider and passes it to the module's factory method, and that result is checked so
 * null never reaches the caller.
 */
package com.pelvoto.vision;

import android.app.Application;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApplicationScopedProvider implements Provider<ProximityChecker> {
  private final ActivityModule component;
  private final Provider<Application> application;

  public ApplicationScopedProvider(ActivityModule component, Provider<Application> application) {
    this.component = component;
    this.application = application;
  }

  public static ApplicationScopedProvider create(ActivityModule component, Provider<Application> application) {
    return new ApplicationScopedProvider(component, application);
  }

  @Override
  public ProximityChecker get() {
    // The Application is looked up from its provider on every get, not captured at construction,
    // so each call sees whatever that provider currently yields.
    return provideProximityChecker(component, application.get());
  }
  
  public static ProximityChecker provideProximityChecker(ActivityModule instance, Application application) {
    // Throws a NullPointerException with this message if the module's factory returns null.
    return Preconditions.checkNotNull(instance.provideProximityChecker(application), "Cannot return null from a non-@Nullable @Provides method");
  }

}
