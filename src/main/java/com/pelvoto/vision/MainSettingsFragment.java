/*
 * Notification settings screen that mirrors each change to a server as a register_notification
 * JSON message sent through the activity's SocketIOService. Every handler rebuilds the full
 * settings from the injected SharedPreferences, substituting the value being changed because it is
 * not saved yet, and passes them to sendRegistration. Switch changes are sent at once and cancel
 * any delayed send. Slider changes go through scheduleRegistration, which waits one second on a
 * Timer so a burst of moves yields one message. onDetach flushes a still-pending send before
 * dropping the socket reference.
 */
package com.pelvoto.vision;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.PreferenceExporter;

public class MainSettingsFragment extends PreferenceFragmentCompat {

    /**
     * Taken from MainActivity in onAttach and cleared in onDetach; while it is null,
     * sendRegistration builds the message and drops it.
     */
    private SocketIOService socketService;

    private String firebaseToken;

    /**
     * None of these three fields is assigned in this class: they must be set by the time onCreate
     * reads preferenceName and sharedCameras, and before any handler reads preferences.
     */
    SharedPreferences preferences;

    PreferenceExporter sharedCameras;

    /**
     * Created in each onCreate and cancelled in onDetach. Its background thread runs the delayed
     * registrations, so sendRegistration can be entered from that thread and from the main thread.
     */
    private Timer timer;

    /**
     * Most recently scheduled delayed registration, possibly already run or cancelled; cancel() on
     * a task that already ran does nothing, so the null checks are the only guards needed.
     */
    private TimerTask pendingTask;

    String preferenceName;

    // Cancels a pending registration and sends a new one after one second, so rapid changes result in a single message.
    private void scheduleRegistration(final int interval, final boolean notification, final int batteryLevelThreshold, final boolean batteryCharging, final boolean connection, final JSONObject sharedCameras) {
        if (pendingTask != null) {
            pendingTask.cancel();
        }
        pendingTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread with the values captured when the task was scheduled,
                // not with whatever has been saved since.
                sendRegistration(interval, notification, batteryLevelThreshold, batteryCharging, connection, sharedCameras);

                // The fragment may have been detached during the wait; the registration above was
                // attempted regardless, but analytics needs the activity.
                if (getActivity() == null) {
                    return;
                }

                // Obtain the shared Tracker instance.
                PelvotoApplication application = (PelvotoApplication) getActivity().getApplication();
                Tracker mTracker = application.getTracker();
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ViewerSettings")
                        .setAction("notificationInterval")
                        .build());
            }
        };
        // The delay counts from the latest call: moves at 0, 400 and 900 ms send only the 900 ms
        // values, at 1900 ms.
        timer.schedule(pendingTask, 1000);
    }

    private boolean onNotificationToggled(Preference preference, Object newValue) {
        // newValue is the switch's proposed value and is not saved yet, which is why it is passed
        // in directly while the other settings come from preferences.
        boolean enabled = (boolean) newValue;

        int interval = preferences.getInt("notificationinterval_key", 0);
        int batteryLevelThreshold = preferences.getInt("batterylevelthreshold_key", 50);
        boolean batteryCharging = preferences.getBoolean("batterycharging_key", true);
        boolean connection = preferences.getBoolean("connection_key", true);

        // A slider's registration still pending carries the old switch values: this one, with the
        // slider's saved value, replaces it.
        if (pendingTask != null) {
            pendingTask.cancel();
        }
        // Sent immediately instead of through the one-second delay.
        sendRegistration(interval, enabled, batteryLevelThreshold, batteryCharging, connection, sharedCameras.toJson(preferences));

        // Obtain the shared Tracker instance.
        PelvotoApplication application = (PelvotoApplication) getActivity().getApplication();
        Tracker mTracker = application.getTracker();
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ViewerSettings")
                .setAction(enabled ? "Notification" : "NoNotification")
                .build());

        // Returning true lets the switch save the new value, after this message has gone out.
        return true;
    }

    private boolean onChargingToggled(Preference preference, Object newValue) {
        boolean enabled = (boolean) newValue;

        int interval = preferences.getInt("notificationinterval_key", 0);
        int batteryLevelThreshold = preferences.getInt("batterylevelthreshold_key", 0);
        boolean notification = preferences.getBoolean("notification_key", false);
        boolean connection = preferences.getBoolean("connection_key", true);

        if (pendingTask != null) {
            pendingTask.cancel();
        }
        // The new value takes the batteryCharging position; the other arguments are the saved
        // values.
        sendRegistration(interval, notification, batteryLevelThreshold, enabled, connection, sharedCameras.toJson(preferences));

        // Obtain the shared Tracker instance.
        PelvotoApplication application = (PelvotoApplication) getActivity().getApplication();
        Tracker mTracker = application.getTracker();
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ViewerSettings")
                .setAction(enabled ? "ChargingNotification" : "NoChargingNotification")
                .build());

        return true;
    }

    private boolean onConnectionToggled(Preference preference, Object newValue) {
        boolean enabled = (boolean) newValue;

        int interval = preferences.getInt("notificationinterval_key", 0);
        int batteryLevelThreshold = preferences.getInt("batterylevelthreshold_key", 0);
        boolean notification = preferences.getBoolean("notification_key", false);
        boolean charging = preferences.getBoolean("batterycharging_key", true);

        if (pendingTask != null) {
            pendingTask.cancel();
        }
        // Here the new value takes the connection position.
        sendRegistration(interval, notification, batteryLevelThreshold, charging, enabled, sharedCameras.toJson(preferences));

        // Obtain the shared Tracker instance.
        PelvotoApplication application = (PelvotoApplication) getActivity().getApplication();
        Tracker mTracker = application.getTracker();
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ViewerSettings")
                .setAction(enabled ? "ConnectionNotification" : "NoConnectionNotification")
                .build());

        return true;
    }

    // Callback that is invoked when a preference has been changed
    private boolean onIntervalChanged(Preference preference, Object newValue) {
        // The interval preference must deliver an Integer; any other type throws
        // ClassCastException here.
        int interval = (int) newValue;

        int batteryThreshold = preferences.getInt("batterylevelthreshold_key", 0);
        boolean batteryCharging = preferences.getBoolean("batterycharging_key", true);
        boolean enabled = preferences.getBoolean("notification_key", false);
        boolean connection = preferences.getBoolean("connection_key", true);

        // Only re-register while notifications are enabled.
        if (preferences.getBoolean("notification_key", false)) {
            // Uses the delayed path, so dragging the slider sends one message carrying its final
            // value.
            scheduleRegistration(interval, enabled, batteryThreshold, batteryCharging, connection, sharedCameras.toJson(preferences));
        }

        // Returns true even when nothing is sent, so the value is saved while notifications are
        // off and picked up by the next registration.
        return true;
    }

    private boolean onBatteryThresholdChanged(Preference preference, Object newValue) {
        // Works like onIntervalChanged, except that the new threshold replaces the saved one.
        int batteryThreshold = (int) newValue;

        int interval = preferences.getInt("notificationinterval_key", 0);
        boolean batteryCharging = preferences.getBoolean("batterycharging_key", true);
        boolean enabled = preferences.getBoolean("notification_key", false);
        boolean connection = preferences.getBoolean("connection_key", true);

        // Only re-register while notifications are enabled.
        if (preferences.getBoolean("notification_key", false)) {
            scheduleRegistration(interval, enabled, batteryThreshold, batteryCharging, connection, sharedCameras.toJson(preferences));
        }

        return true;
    }

    private boolean openLegalSettings(Preference preference) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Replaces whatever occupies fragment_container and records the step on the back stack, so
        // Back returns to this screen.
        ft.replace(R.id.fragment_container, LegalSettingsFragment.newInstance(false), "LegalSettingsFragment");
        ft.addToBackStack(null);
        ft.commit();
        // False reports the click as not handled by this listener.
        return false;
    }

    private boolean onSharedCameraToggled(String id, Preference preference, Object newValue) {
        boolean enabled = (boolean) newValue;
        int interval = preferences.getInt("notificationinterval_key", 0);
        int batteryLevelThreshold = preferences.getInt("batterylevelthreshold_key", 0);
        boolean notification = preferences.getBoolean("notification_key", false);
        boolean connection = preferences.getBoolean("connection_key", true);
        boolean batteryCharging = preferences.getBoolean("batterycharging_key", true);

        // Full shared-camera settings from preferences, which still hold this switch's old value
        // until the method returns true.
        JSONObject settings = sharedCameras.toJson(preferences);

        String category = sharedCameras.getCategory(id);

        try {
            // Patches the unsaved value into settings under the camera's category and id: for
            // camera id x in category c, settings.c.x.enabled becomes newValue. If either object
            // is missing, the JSONException is printed and the settings are sent without the
            // patch.
            settings.getJSONObject(category).getJSONObject(id).put("enabled", enabled);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (pendingTask != null) {
            pendingTask.cancel();
        }
        sendRegistration(interval, notification, batteryLevelThreshold, batteryCharging, connection, settings);

        // Obtain the shared Tracker instance.
        PelvotoApplication application = (PelvotoApplication) getActivity().getApplication();
        Tracker mTracker = application.getTracker();
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ViewerSettings")
                .setAction(enabled ? "EnableSharedCamera" : "DisableSharedCamera")
                .build());

        return true;
    }

    public static MainSettingsFragment newInstance(String firebaseToken) {
        MainSettingsFragment fragment = new MainSettingsFragment();
        Bundle args = new Bundle();
        // onCreate reads this back; a fragment created without newInstance has no arguments and
        // fails there.
        args.putString("firebaseToken", firebaseToken);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * synchronized because the Timer thread and the main thread can both call it.
     */
    private synchronized void sendRegistration(int interval, boolean enabled, int batteryLevelThreshold, boolean batteryCharging, boolean connection, JSONObject sharedCameras) {
        JSONObject message = new JSONObject();

        try {
            message.put("message_type", "register_notification");
            message.put("firebase_token", firebaseToken);
            message.put("detection_notification", enabled);
            // The stored interval is multiplied by 60 before sending, so a saved 5 goes out as
            // 300.
            message.put("interval", interval * 60);
            message.put("battery_level_threshold", batteryLevelThreshold);
            message.put("battery_charging_notification", batteryCharging);
            message.put("connection_notification", connection);
            message.put("shared_cameras", sharedCameras);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (socketService == null) {
            return;
        }

        socketService.sendMessage(message);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String s) {
        // Dummy method - actual creation in onCreate()
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must be MainActivity; the service reference is kept until onDetach.
        socketService = ((MainActivity) getActivity()).getSocketService();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ((MainActivity)getActivity()).getAppComponent().visit(this);
        // preferenceName and sharedCameras are read further down, so they have to be set by the
        // visit call above or earlier.
        super.onCreate(savedInstanceState);

        firebaseToken = getArguments().getString("firebaseToken");

        timer = new Timer();

        // Must come before addPreferencesFromResource so that the inflated preferences read and
        // write the named file instead of the default one.
        getPreferenceManager().setSharedPreferencesName(preferenceName);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.mainsettings);

        // Preferences declared in mainsettings.xml
        Preference notificationPreference = findPreference("notification_key");
        Preference versionPreference = findPreference("version_key");
        Preference legalInformationPreference = findPreference("legalinformation_key");
        Preference batteryLevelThresholdPreference = findPreference("batterylevelthreshold_key");
        Preference intervalPreference = findPreference("notificationinterval_key");

        Preference chargingPreference = findPreference("batterycharging_key");
        Preference connectionPreference = findPreference("connection_key");

        // Hidden on Android 8.0 (API 26) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Preference soundPreference = findPreference("sound_key");
            soundPreference.setVisible(false);
            Preference vibratePreference = findPreference("vibrate_key");
            vibratePreference.setVisible(false);
        }

        // Shown as the version summary when the package lookup fails.
        String version = "not available";

        try {
            PackageInfo pInfo;
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionPreference.setSummary(version);
        // Re-register notifications whenever one of these preferences changes.
        notificationPreference.setOnPreferenceChangeListener((preference, newValue)
                -> onNotificationToggled(preference, newValue));
        chargingPreference.setOnPreferenceChangeListener((preference, newValue)
                -> onChargingToggled(preference, newValue));
        connectionPreference.setOnPreferenceChangeListener((preference, newValue)
                -> onConnectionToggled(preference, newValue));
        batteryLevelThresholdPreference.setOnPreferenceChangeListener((preference, newValue)
                -> onBatteryThresholdChanged(preference, newValue));
        intervalPreference.setOnPreferenceChangeListener((preference, newValue)
                -> onIntervalChanged(preference, newValue));

        legalInformationPreference.setOnPreferenceClickListener(preference
                -> openLegalSettings(preference));

        PreferenceCategory sharedCamerasPreferenceCategory = (PreferenceCategory) findPreference("sharedcameras_key");

        // Each switch's preference key is the camera id, so its state is stored under that id, and
        // the lambda captures the same id for onSharedCameraToggled.
        for (String id : sharedCameras.getKeys()) {
            SwitchPreference sharedPreference = new SwitchPreference(getContext());
            sharedPreference.setKey(id);
            sharedPreference.setTitle(sharedCameras.getName(id));
            sharedPreference.setChecked(false);
            sharedPreference.setSingleLineTitle(true);
            sharedPreference.setIconSpaceReserved(true);
            sharedPreference.setIcon(R.drawable.ic_group_black_24dp);
            sharedCamerasPreferenceCategory.addPreference(sharedPreference);

            sharedPreference.setOnPreferenceChangeListener((preference, newValue)
                    -> onSharedCameraToggled(id, preference, newValue));
        }
    }

    @Override
    public void onDetach() {
        // Cancelling the timer first stops any scheduled run from starting later on its thread.
        if (timer != null) {
            timer.cancel();
        }

        // cancel() returns true only if the task had not run yet; the task is then run
        // synchronously here, so the last slider change is still sent.
        if (pendingTask != null && pendingTask.cancel()) {
            pendingTask.run();
        }

        super.onDetach();

        // Cleared only after the flush above, which needs the socket to send.
        socketService = null;
    }

    @Override
    public void onStop() {
        // The host activity's detail flag is cleared after stopping and set again in onStart.
        super.onStop();

        ((MainActivity) getActivity()).setDetailVisible(false);
    }

    @Override
    public void onStart() {
        super.onStart();

        ((MainActivity) getActivity()).setDetailVisible(true);

        // Obtain the shared Tracker instance.
        PelvotoApplication application = (PelvotoApplication) getActivity().getApplication();
        Tracker mTracker = application.getTracker();

        // Send a screen view.
        mTracker.setScreenName("MainSettingsFragment");
        // Reports a screen view each time the screen starts, so returning from the legal screen
        // counts again.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
