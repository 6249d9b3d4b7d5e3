package com.pelvoto.vision;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;

import app.core.AppComponent;

/**
 * The application: sets up crash reporting before anything else runs, builds the app component
 * that every activity component depends on, and holds the analytics tracker the screens report to.
 */
public class PelvotoApplication extends Application {
    private AppComponent component;

    /**
     * Created lazily under the monitor of getTracker.
     */
    private Tracker tracker;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // ContextInitializer tags reports with the installation id, so ACRA is set up first.
        ACRA.init(this, new CoreConfigurationBuilder());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getComponent returns null until this has run, for example when called from
        // attachBaseContext.
        component = AppComponentImpl.builder().appModule(new AppModule(this)).build();
    }

    public AppComponent getComponent() {
        return component;
    }

    /**
     * The tracker is created on first use and shared by every screen.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            // One tracker per process, built from the tracking id string resource.
            tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId));
        }
        return tracker;
    }
}
