/*
 * Builds the objects that other classes receive by injection: Firebase remote config with its
 * defaults, a billing helper, a proximity checker over the Wi-Fi service, the Room database, an
 * audio route receiver, a main-thread Handler and several plain instances. Methods that need the
 * application context take it as a parameter. The rest use the activity passed to the constructor,
 * so a module is tied to one activity.
 */
package com.pelvoto.vision;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.room.Room;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.List;

import app.core.PreferenceExporter;
import app.core.ShareCameraListAdapter;
import billing.BillingHelper;
import billing.SkuDetails;

class ActivityModule {

    private final AppCompatActivity activity;

    public ActivityModule(AppCompatActivity activity) {

        this.activity = activity;
    }

    public FirebaseRemoteConfig provideRemoteConfig() {
        FirebaseRemoteConfig
                firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Defaults are applied asynchronously, so they may not be in place yet when the instance
        // is returned.
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        return firebaseRemoteConfig;
    }

    public BillingHelper provideSettingsClient() {
        BillingHelper mBillingHelper = new BillingHelper(activity, null);
        mBillingHelper.setAutoConnect(true);
        return mBillingHelper;
    }

    public ProximityChecker provideProximityChecker(Application application) {
        WifiManager wifiManager =
                (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
        return new ProximityChecker(wifiManager);
    }

    public ShareCameraItemDatabase provideDatabase(Application application) {
        // fallbackToDestructiveMigration makes Room drop and recreate the database when the schema
        // version changes without a migration, so stored items are lost instead of the open
        // failing.
        return Room.databaseBuilder(application,
                ShareCameraItemDatabase.class, "shareCameraDatabase").fallbackToDestructiveMigration().build();
    }

    public AudioRouteReceiver provideAudioRouteReceiver(Application application) {
        return new AudioRouteReceiver(application);
    }

    public Handler provideMainHandler() {
        // Work posted to this Handler runs on the activity's main looper, the UI thread.
        return new Handler(activity.getMainLooper());
    }

    public HttpDataChannelFragment provideHttpDataChannelFragment() {
        return new HttpDataChannelFragment(activity);
    }

    public ImageLoader provideImageLoader() {
        return new ImageLoader(activity);
    }

    public ShareCameraListAdapter provideShareCameraListAdapter() {
        return new ShareCameraListAdapter();
    }

    public PreferenceExporter providePreferenceExporter() {
        return new PreferenceExporter();
    }

    /**
     * Each call returns a new empty mutable list, so callers never share one.
     */
    public List<SkuDetails> provideItemList() {
        return new ArrayList<>();
    }
}
