/*
 * Shows and edits one remote camera's settings as a preference screen and pushes each change to
 * the camera over the socket service. newInstance packs the camera's state into arguments.
 * onCreate reads them into fields, fills the settings and status rows, and wires each preference
 * to a handler. A handler updates its field, calls sendSettingsUpdate, which sends a JSON snapshot
 * of all fields addressed to the camera id, and logs an analytics event; seek-bar handlers instead
 * debounce through a Timer. The socket service is taken in onAttach and cleared in onDetach, after
 * any pending debounced update has been run.
 */
package com.pelvoto.vision;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraSettingsFragment extends PreferenceFragmentCompat {

    /**
     * Set from outside by CameraSettingsFieldSetter, not by code here; onCreate uses
     * preferenceName and cameras, so both must be in place before it reads them.
     */
    String preferenceName;
    AnalyticsTracker cameras;

    /**
     * Read by onLabelToggled for the stored invite count.
     */
    SharedPreferences preferences;

    /**
     * The last debounced task, kept so the next change can cancel it and onDetach can run it.
     */
    private TimerTask timerTask;
    /**
     * Created in onCreate and cancelled in onDetach; a cancelled Timer rejects any further
     * schedule call.
     */
    private Timer timer;

    /**
     * These fields mirror the camera's current settings; every update message carries all of them,
     * so each must hold a value before the first send.
     */
    private String cameraId;
    private String cameraName;
    private int motionSensitivity;
    private int audioSensitivity;
    private int recordingLength;
    private int recordingBitrate;
    private boolean motionZone;
    private boolean proximity;
    private boolean faceDetection;
    private boolean lowLight;
    private boolean labelEnabled;
    private boolean timestampEnabled;
    private boolean googleDriveEnabled;
    private boolean detectionEnabled;
    private String flash;
    private String focus;

    private ListPreference flashPreference;
    private ListPreference focusPreference;
    /**
     * Kept as a field because sendSettingsUpdate reads the sensor address from this preference
     * rather than from a separate field.
     */
    private ListPreference sensorAddressPreference;

    /**
     * Null before onAttach and after onDetach; updates built outside that window are dropped.
     */
    private SocketIOService socketService;

    /**
     * Debounces: each call cancels the earlier task and schedules a new one 1000 ms out, so
     * dragging a seek bar through ten values within a second sends one update a second after the
     * last move. Because the message carries every field, that one send covers all sliders changed
     * in the window, though only the last event name is logged.
     */
    private void sendDelayedEvent(final String event) {
        // cancel previous TimerTask
        if (timerTask != null) {
            timerTask.cancel();
        }

        // Runs on the Timer's own thread, so sendSettingsUpdate can be entered from here and from
        // UI-thread handlers at the same time, which is why it is synchronized.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // The update is sent before the activity check, so it still goes out if the
                // fragment has detached in the meantime.
                sendSettingsUpdate();

                // The activity can be gone by the time the timer fires; only the analytics event
                // is skipped then.
                if(getActivity() == null) {
                    return;
                }
                Tracker tracker = ((PelvotoApplication) getActivity().getApplication()).getTracker();
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("CameraSettings")
                        .setAction(event)
                        .build());
            }
        };

        timer.schedule(timerTask, 1000);
    }

    /**
     * newValue must be one of the list's entry values: findIndexOfValue returns -1 otherwise, and
     * indexing the entries with it throws. Any value other than "On" is logged as NoFlash.
     */
    private boolean onFlashChanged(Preference preference, Object newValue) {
        flash = (String) newValue;
        flashPreference.setSummary(flashPreference.getEntries()[flashPreference.findIndexOfValue(flash)]);

        sendSettingsUpdate();

        ((PelvotoApplication) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("CameraSettings")
                .setAction((flash.equals("On"))? "Flash" : "NoFlash")
                .build());

        return true;
    }

    /**
     * The raw focus value doubles as the analytics action, and as with flash it must be an entry
     * value for the summary lookup to work.
     */
    private boolean onFocusChanged(Preference preference, Object newValue) {
        focus = (String) newValue;
        focusPreference.setSummary(focusPreference.getEntries()[focusPreference.findIndexOfValue(focus)]);

        sendSettingsUpdate();

        ((PelvotoApplication) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("CameraSettings")
                .setAction(focus)
                .build());

        return true;
    }

    /**
     * The value is stored on the preference before sending because sendSettingsUpdate reads it
     * from there, and the preference has not yet saved newValue while this listener runs.
     */
    private boolean onSensorChanged(Preference preference, Object newValue) {
        sensorAddressPreference.setValue((String) newValue);
        sensorAddressPreference.setSummary((String) newValue);

        sendSettingsUpdate();

        ((PelvotoApplication) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("CameraSettings")
                .setAction("ChangeSensor")
                .build());

        return true;
    }

    /**
     * Turning the name label off is gated: with fewer than two licensed cameras and fewer than
     * five invites sent, it opens the invite dialog and returns false, so the switch stays on.
     * Example: one licensed camera and 3 invites shows the dialog with 3 of 5 and refuses; 5
     * invites, or two licensed cameras, let it through. Turning the label on is never gated.
     */
    private boolean onLabelToggled(int licensedCameras, Preference preference, Object newValue) {
        {
            boolean newState = (boolean) newValue;
            if (!newState && licensedCameras < 2) {
                // The count comes from the injected preferences and is 0 when it was never stored.
                int numberOfInvites = preferences.getInt("number_of_invites", 0);
                if (numberOfInvites < 5) {
                    InviteDialogFragment.newInstance(numberOfInvites, 5)
                            .show(getFragmentManager(), "InviteDialogFragment");
                    return false;
                }
            }
        }

        // Only reached when the gate above allows the change.
        labelEnabled = (boolean) newValue;
        sendSettingsUpdate();

        ((PelvotoApplication) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("CameraSettings")
                .setAction((labelEnabled)? "EnabledLabel" : "DisabledLabel")
                .build());

        return true;
    }

    private boolean onTimestampToggled(Preference preference, Object newValue) {
        timestampEnabled = (boolean) newValue;
        sendSettingsUpdate();

        ((PelvotoApplication) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("CameraSettings")
                .setAction((timestampEnabled)? "EnabledTimestamp" : "DisabledTimestamp")
                .build());

        return true;
    }

    private boolean onFaceDetectionToggled(Preference preference, Object newValue) {
        faceDetection = (boolean) newValue;
        sendSettingsUpdate();

        ((PelvotoApplication) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("CameraSettings")
                .setAction((faceDetection)? "FaceDetection" : "NoFaceDetection")
                .build());

        return true;
    }

    private boolean onLowLightToggled(Preference preference, Object newValue) {
        lowLight = (boolean) newValue;
        sendSettingsUpdate();

        ((PelvotoApplication) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("CameraSettings")
                .setAction((lowLight)? "LowLight" : "NoLowLight")
                .build());

        return true;
    }

    /**
     * Sign-in starts only when enabling, and only after the update has been sent, so the camera
     * already has the new flag; the host activity must be MainActivity.
     */
    private boolean onGoogleDriveToggled(Preference preference, Object newValue) {
        googleDriveEnabled = (boolean) newValue;
        sendSettingsUpdate();

        if(googleDriveEnabled) {
            ((MainActivity) getActivity()).signInToGoogle();
        }

        ((PelvotoApplication) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("CameraSettings")
                .setAction((googleDriveEnabled)? "GoogleDrive" : "NoGoogleDrive")
                .build());

        return true;
    }

    private boolean onDetectionToggled(Preference preference, Object newValue) {
        detectionEnabled = (boolean) newValue;
        sendSettingsUpdate();

        ((PelvotoApplication) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("CameraSettings")
                .setAction((detectionEnabled)? "EnabledDetection" : "DisabledDetection")
                .build());

        return true;
    }

    /**
     * Equal values are ignored so the debounce timer is not restarted; the listener returns true
     * either way, so the seek bar keeps its new position.
     */
    private boolean onMotionSensitivityChanged(Preference preference, Object newValue) {
        if ((int) newValue != motionSensitivity) {
            motionSensitivity = (int) newValue;
            sendDelayedEvent("motionSensitivity");
        }

        return true;
    }

    private boolean onAudioSensitivityChanged(Preference preference, Object newValue) {
        if ((int) newValue != audioSensitivity) {
            audioSensitivity = (int) newValue;
            sendDelayedEvent("audioSensitivity");
        }

        return true;
    }

    private boolean onRecordingLengthChanged(Preference preference, Object newValue) {
        if ((int) newValue != recordingLength) {
            recordingLength = (int) newValue;
            sendDelayedEvent("recordingLength");
        }

        return true;
    }

    /**
     * Like the other seek bars, only a real change restarts the 1000 ms timer.
     */
    private boolean onRecordingBitrateChanged(Preference preference, Object newValue) {
        if ((int) newValue != recordingBitrate) {
            recordingBitrate = (int) newValue;
            sendDelayedEvent("recordingBitrate");
        }

        return true;
    }

    /**
     * An unchanged name sends nothing; otherwise the summary shows the new name and the full
     * settings go out.
     */
    private boolean onCameraNameChanged(EditTextPreference cameraNameLabel, Preference preference, Object newValue) {
        if (!((String) newValue).equals(cameraName)) {
            cameraName = (String) newValue;
            cameraNameLabel.setSummary(cameraName);
            sendSettingsUpdate();

            ((PelvotoApplication) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("CameraSettings")
                    .setAction("NewCameraName")
                    .build());
        }

        return true;
    }

    /**
     * The version argument is the camera version string passed in from onCreate. It must split
     * on punctuation into exactly three integer parts, otherwise the toggle is rejected. A
     * non-numeric part makes parseInt throw.
     */
    private boolean onMotionZoneToggled(String version, SwitchPreference motionZonePreference, Preference preference, Object newValue) {
        // \p{Punct} splits on any ASCII punctuation, so "1-2-3" parses like "1.2.3", while
        // "1.0.0-beta" yields four parts and is refused.
        String[] separated = version.split("\\p{Punct}");
        if(separated.length != 3) {
            return false;
        }
        int major = Integer.parseInt(separated[0]);
        int minor = Integer.parseInt(separated[1]);
        int patch = Integer.parseInt(separated[2]);

        // Versions up to 0.9.192, compared part by part in order (for example "0.9.150" or
        // "0.8.300"), cannot use motion zones, so the toggle is refused with a toast.
        if(major < 0 || major == 0 && (minor < 9 || minor == 9 && patch <= 192)) {
            Toast.makeText(getContext(), R.string.exception_nomotionzone, Toast.LENGTH_LONG).show();
            return false;
        }


        // The new state is stored and sent before the zone picker opens, so the camera learns that
        // zones are on before any zone is chosen.
        motionZone = (boolean) newValue;
        sendSettingsUpdate();

        ((PelvotoApplication) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("CameraSettings")
                .setAction((motionZone)? "MotionZone" : "NoMotionZone")
                .build());

        // if motionzone is on, open motion zone selection fragment
        if (motionZone) {
            // The picker is added on top of this screen and pushed onto the back stack, so Back
            // returns to these settings.
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, MotionZoneFragment.newInstance(cameraId, cameraName), "MotionZoneFragment");
            transaction.addToBackStack("MotionZoneFragment");
            transaction.commit();

            motionZonePreference.setSummary(R.string.setting_motionzone_summary_on);
        }
        else {
            motionZonePreference.setSummary(R.string.setting_motionzone_summary_off);
        }

        return true;
    }

    private boolean onProximityToggled(Preference preference, Object newValue) {
        proximity = (boolean) newValue;
        sendSettingsUpdate();

        ((PelvotoApplication) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("CameraSettings")
                .setAction((proximity)? "Proximity" : "NoProximity")
                .build());

        return true;
    }

    /**
     * Every key written here must match the key onCreate reads; lowLight travels under
     * "audioDetectionOnlyInLowLight". Arguments, unlike fields, survive the fragment being
     * recreated.
     */
    public static CameraSettingsFragment newInstance(String cameraId, String cameraName,
                                                     boolean detectionEnabled, int motionSensitivity, int audioSensitivity,
                                                     boolean motionZone, long storageAvailable, long storageCapacity, boolean batteryCharging,
                                                     int batteryLevel, int batteryTemperature, String version, long startTime,
                                                     boolean proximity, boolean faceDetection, boolean lowLight, String flash, String focus,
                                                     int recordingLength, int recordingBitrate, boolean labelEnabled, boolean timestampEnabled,
                                                     boolean googleDriveEnabled, String sensorName, String sensorAddress,
                                                     int sensorBatteryLevel, int sensorRssi, int licensedCameras) {
        CameraSettingsFragment fragment = new CameraSettingsFragment();
        Bundle args = new Bundle();

        // Fill bundle
        args.putString("id", cameraId);
        args.putString("name", cameraName);
        args.putBoolean("detectionEnabled", detectionEnabled);
        args.putInt("motionSensitivity", motionSensitivity);
        args.putInt("audioSensitivity", audioSensitivity);
        args.putInt("recordingBitrate", recordingBitrate);
        args.putBoolean("motionZone", motionZone);
        args.putBoolean("batteryCharging", batteryCharging);
        args.putInt("batteryLevel", batteryLevel);
        args.putInt("batteryTemperature", batteryTemperature);
        args.putLong("storageAvailable", storageAvailable);
        args.putLong("storageCapacity", storageCapacity);
        args.putString("version", version);
        args.putLong("startTime", startTime);
        args.putBoolean("proximity", proximity);
        args.putBoolean("faceDetection", faceDetection);
        args.putBoolean("audioDetectionOnlyInLowLight", lowLight);
        args.putString("flash", flash);
        args.putString("focus", focus);
        args.putInt("recordingLength", recordingLength);
        args.putBoolean("labelEnabled", labelEnabled);
        args.putBoolean("timestampEnabled", timestampEnabled);
        args.putBoolean("googleDriveEnabled", googleDriveEnabled);
        args.putString("sensorName", sensorName);
        args.putString("sensorAddress", sensorAddress);
        args.putInt("sensorBatteryLevel", sensorBatteryLevel);
        args.putInt("sensorRssi", sensorRssi);
        args.putInt("licensedCameras", licensedCameras);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Builds one JSON object with the message type, the target camera id and every setting field,
     * then sends it. Since the whole state goes each time, a send triggered by one control also
     * carries the current values of all the others.
     */
    private synchronized void sendSettingsUpdate() {
        JSONObject msg = new JSONObject();
        try {
            msg.put("message_type", "update_camerasettings");
            msg.put("to", cameraId);
            msg.put("detection_enabled", detectionEnabled);
            msg.put("motion_sensitivity", motionSensitivity);
            msg.put("audio_sensitivity", audioSensitivity);
            msg.put("motion_zone", motionZone);
            msg.put("camera_name", cameraName);
            msg.put("proximity", proximity);
            msg.put("face_detection", faceDetection);
            msg.put("lowlight_detection", lowLight);
            msg.put("label_enabled", labelEnabled);
            msg.put("timestamp_enabled", timestampEnabled);
            msg.put("googledrive_enabled", googleDriveEnabled);
            msg.put("flash", flash);
            msg.put("focus", focus);
            msg.put("recording_length", recordingLength);
            msg.put("recording_bitrate", recordingBitrate);
            msg.put("sensor_address", sensorAddressPreference.getValue());
        } catch (JSONException e){
            e.printStackTrace();
        }

        // With no socket service, before onAttach or after onDetach, the message is built and then
        // dropped.
        if(socketService == null) {
            return;
        }

        socketService.sendMessage(msg);
    }

    /**
     * The host must be MainActivity; its socket service is cached here for the time the fragment
     * is attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.socketService = ((MainActivity)getActivity()).getSocketService();
    }

    /**
     * Left empty because the preferences are loaded in onCreate, after injection has supplied the
     * preferences file name.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // After the XML loads, the arguments are read before any preference is filled, and
        // listeners are attached last, once every initial value is in place.
        super.onCreate(savedInstanceState);
        ((MainActivity) getActivity()).getAppComponent().visit(this);

        ((MainActivityCallbacks) getActivity()).pushActionBarTitle(getString(R.string.viewer_camera_settings_title));
        // Injection must come first, because preferenceName, cameras and preferences are only set by it.
        getPreferenceManager().setSharedPreferencesName(preferenceName);

        // The preference XML must be loaded before any findPreference(...) lookup below.
        addPreferencesFromResource(R.xml.camerasettings);

        // Created before any listener exists, since seek-bar changes schedule on it immediately.
        timer = new Timer();

        // Get args
        cameraId = getArguments().getString("id");
        cameraName = getArguments().getString("name");
        detectionEnabled = getArguments().getBoolean("detectionEnabled");
        motionSensitivity = getArguments().getInt("motionSensitivity");
        audioSensitivity = getArguments().getInt("audioSensitivity");
        recordingBitrate = getArguments().getInt("recordingBitrate");
        motionZone = getArguments().getBoolean("motionZone");
        boolean batteryCharging = getArguments().getBoolean("batteryCharging");
        int batteryLevel = getArguments().getInt("batteryLevel");
        int batteryTemperature = getArguments().getInt("batteryTemperature");
        long storageAvailable = getArguments().getLong("storageAvailable");
        long storageCapacity = getArguments().getLong("storageCapacity");
        // Shown as used/capacity: for a capacity of 32000 and 12000 available, this gives 20000.
        long storageUsed = storageCapacity - storageAvailable;
        String version = getArguments().getString("version");
        long startTime = getArguments().getLong("startTime");
        proximity = getArguments().getBoolean("proximity");
        faceDetection = getArguments().getBoolean("faceDetection");
        lowLight = getArguments().getBoolean("audioDetectionOnlyInLowLight");
        flash = getArguments().getString("flash");
        focus = getArguments().getString("focus");
        recordingLength = getArguments().getInt("recordingLength");
        labelEnabled = getArguments().getBoolean("labelEnabled");
        timestampEnabled = getArguments().getBoolean("timestampEnabled");
        googleDriveEnabled = getArguments().getBoolean("googleDriveEnabled");
        String sensorName = getArguments().getString("sensorName");
        String sensorAddress = getArguments().getString("sensorAddress");
        int sensorBatteryLevel = getArguments().getInt("sensorBatteryLevel");
        int sensorRssi = getArguments().getInt("sensorRssi");
        int licensedCameras = getArguments().getInt("licensedCameras");

        // Uptime as HH:MM:SS since startTime: 3,725,000 ms gives 01:02:05. Hours are not wrapped
        // at 24, so 27 hours shows as 27:...
        long diff = System.currentTimeMillis() - startTime;
        String timeString = String.format(Locale.US, "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(diff),
                TimeUnit.MILLISECONDS.toMinutes(diff) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(diff) % TimeUnit.MINUTES.toSeconds(1)
        );


        // Get preferences
        final SwitchPreference cameraNameLabel = (SwitchPreference) findPreference("cameranamelabel_key");
        // Each cast must match the preference type declared for that key in the settings XML, and
        // each key must exist there, or the calls below fail.
        final SwitchPreference cameraTimestampLabel = (SwitchPreference) findPreference("cameratimestamplabel_key");
        final SwitchPreference cameraDetectionEnabled = (SwitchPreference) findPreference("detectionswitch_key");
        SeekBarPreference cameraMotionSensitivity = (SeekBarPreference) findPreference("motionsensitivity_key");
        SeekBarPreference cameraAudioSensitivity = (SeekBarPreference) findPreference("audiosensitivity_key");
        SeekBarPreference cameraRecordingLength = (SeekBarPreference) findPreference("maxrecordinglength_key");
        SeekBarPreference cameraRecordingBitrate = (SeekBarPreference) findPreference("recordingbitrate_key");
        final EditTextPreference cameraNameField = (EditTextPreference) findPreference("camera_name");
        final Preference cameraStorageCapacity = findPreference("storagecapacity_key");
        final Preference cameraBatteryCharging = findPreference("batterycharging_key");
        final Preference cameraBatteryLevel = findPreference("batterylevel_key");
        final Preference cameraBatteryTemperature = findPreference("batterytemperature_key");
        Preference cameraUptime = findPreference("uptime_key");
        Preference cameraVersion = findPreference("version_key");
        final SwitchPreference cameraMotionZone = (SwitchPreference) findPreference("motionzone_key");
        final SwitchPreference cameraProximity = (SwitchPreference) findPreference("detectiononproximity_key");
        final SwitchPreference cameraFaceDetection = (SwitchPreference) findPreference("facedetection_key");
        final SwitchPreference cameraLowLight = (SwitchPreference) findPreference("lowlight_key");
        final SwitchPreference cameraGoogleDrive = (SwitchPreference) findPreference("cloudbackup_key");
        flashPreference = (ListPreference) findPreference("flash_key");
        focusPreference = (ListPreference) findPreference("focus_key");
        Preference sensorNamePreference = findPreference("sensorname_key");
        Preference sensorBatteryPreference = findPreference("sensorbatterylevel_key");
        Preference sensorRSSIPreference = findPreference("sensorrssi_key");
        sensorAddressPreference = (ListPreference) findPreference("sensoraddress_key");

        // Set camera settings
        flashPreference.setValue(flash);
        // As in onFlashChanged, the flash and focus values from the camera must be among the
        // list's entry values for these summary lookups.
        flashPreference.setSummary(flashPreference.getEntries()[flashPreference.findIndexOfValue(flash)]);
        focusPreference.setValue(focus);
        focusPreference.setSummary(focusPreference.getEntries()[focusPreference.findIndexOfValue(focus)]);
        cameraDetectionEnabled.setChecked(detectionEnabled);
        cameraMotionZone.setChecked(motionZone);
        cameraLowLight.setChecked(lowLight);
        cameraFaceDetection.setChecked(faceDetection);
        cameraProximity.setChecked(proximity);
        cameraNameLabel.setChecked(labelEnabled);
        cameraTimestampLabel.setChecked(timestampEnabled);
        cameraGoogleDrive.setChecked(googleDriveEnabled);
        cameraMotionSensitivity.setValue(motionSensitivity);
        cameraAudioSensitivity.setValue(audioSensitivity);
        cameraRecordingLength.setValue(recordingLength);
        cameraRecordingBitrate.setValue(recordingBitrate);
        cameraNameField.setText(cameraName);
        cameraNameField.setSummary(cameraName);

        if (motionZone) {
            cameraMotionZone.setSummary(R.string.setting_motionzone_summary_on);
        }
        else {
            cameraMotionZone.setSummary(R.string.setting_motionzone_summary_off);
        }

        // Set camera stats
        cameraStorageCapacity.setSummary(storageUsed + "/" + storageCapacity + " MByte (used/capacity)");
        cameraBatteryCharging.setSummary((batteryCharging)? R.string.setting_power_connected : R.string.setting_power_disconnected);
        cameraBatteryLevel.setSummary(batteryLevel + "%");
        // The value is treated as tenths of a degree, and both results use integer division: 254
        // gives 25℃, and 254*9/5 = 457, /10 = 45, +32 = 77℉.
        cameraBatteryTemperature.setSummary(batteryTemperature/10 + "℃" + "/" + (((batteryTemperature*9/5)/10) + 32) + "℉");
        cameraUptime.setSummary(timeString);
        cameraVersion.setSummary(version);

        // A null sensor address hides all four sensor rows; otherwise they are shown and filled.
        if (sensorAddress != null) {
            sensorNamePreference.setVisible(true);
            sensorAddressPreference.setVisible(true);
            sensorBatteryPreference.setVisible(true);
            sensorRSSIPreference.setVisible(true);
            sensorAddressPreference.setSummary(sensorAddress);
            sensorAddressPreference.setValue(sensorAddress);

            // Finds this camera in the adapter by id and uses its sensor addresses as both labels
            // and values, in the set's insertion order; with no match, the list keeps the entries
            // from the XML.
            for (int i = 0; i<cameras.getCount(); i++) {
                if (cameras.getItem(i).getCameraId().equals(cameraId)) {
                    LinkedHashSet<String> entries = cameras.getItem(i).getSensorAddresses();
                    CharSequence[] csEntries = new CharSequence[entries.size()];
                    int j = 0;
                    for (String entry : entries) {
                        csEntries[j] = entry;
                        j++;
                    }
                    sensorAddressPreference.setEntries(csEntries);
                    sensorAddressPreference.setEntryValues(csEntries);
                }
            }

            sensorNamePreference.setSummary(sensorName);
            sensorBatteryPreference.setSummary(sensorBatteryLevel + "%");
            sensorRSSIPreference.setSummary(sensorRssi + " dBm");
        }
        else {
            sensorNamePreference.setVisible(false);
            sensorAddressPreference.setVisible(false);
            sensorBatteryPreference.setVisible(false);
            sensorRSSIPreference.setVisible(false);
        }

        // Event listener
        cameraNameLabel.setOnPreferenceChangeListener((preference, newValue) -> onLabelToggled(licensedCameras, preference, newValue));
        // Listeners are attached after the initial values are set; the lambdas capture
        // licensedCameras, version and the preference objects from this call.
        cameraTimestampLabel.setOnPreferenceChangeListener((preference, newValue) -> onTimestampToggled(preference, newValue));
        cameraDetectionEnabled.setOnPreferenceChangeListener((preference, newValue) -> onDetectionToggled(preference, newValue));
        cameraMotionSensitivity.setOnPreferenceChangeListener((preference, newValue) -> onMotionSensitivityChanged(preference, newValue));
        cameraAudioSensitivity.setOnPreferenceChangeListener((preference, newValue) -> onAudioSensitivityChanged(preference, newValue));
        cameraRecordingLength.setOnPreferenceChangeListener((preference, newValue) -> onRecordingLengthChanged(preference, newValue));
        cameraRecordingBitrate.setOnPreferenceChangeListener((preference, newValue) -> onRecordingBitrateChanged(preference, newValue));
        cameraNameField.setOnPreferenceChangeListener((preference, newValue) -> onCameraNameChanged(cameraNameField, preference, newValue));
        // version is the string from the arguments; onMotionZoneToggled parses it again on every
        // toggle.
        cameraMotionZone.setOnPreferenceChangeListener((preference, newValue) -> onMotionZoneToggled(version, cameraMotionZone, preference, newValue));
        cameraProximity.setOnPreferenceChangeListener((preference, newValue) -> onProximityToggled(preference, newValue));
        cameraFaceDetection.setOnPreferenceChangeListener((preference, newValue) -> onFaceDetectionToggled(preference, newValue));
        cameraLowLight.setOnPreferenceChangeListener((preference, newValue) -> onLowLightToggled(preference, newValue));
        cameraGoogleDrive.setOnPreferenceChangeListener((preference, newValue) -> onGoogleDriveToggled(preference, newValue));
        flashPreference.setOnPreferenceChangeListener((preference, newValue) -> onFlashChanged(preference, newValue));
        focusPreference.setOnPreferenceChangeListener((preference, newValue) -> onFocusChanged(preference, newValue));
        sensorAddressPreference.setOnPreferenceChangeListener((preference, newValue) -> onSensorChanged(preference, newValue));
    }

    /**
     * The timer is cancelled first so it cannot fire the task on its own thread while the task
     * also runs here; running the last task sends any debounced change while socketService is
     * still set.
     */
    @Override
    public void onDetach() {
        // cancel timer
        if (timer != null) {
            timer.cancel();
        }

        // run pending timertask
        if (timerTask != null) {
            timerTask.run();
        }

        super.onDetach();
        // Cleared after super, so sends made later by handlers or tasks are dropped.
        this.socketService = null;
    }

    @Override
    public void onStop() {
        // Pairs with onStart: the detail flag is set while this screen is started and cleared when
        // it stops.
        super.onStop();
        ((MainActivity) getActivity()).setDetailVisible(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        ((MainActivity) getActivity()).setDetailVisible(true);

        // A screen view is logged on each start of this fragment.
        Tracker tracker = ((PelvotoApplication) getActivity().getApplication()).getTracker();
        tracker.setScreenName("CameraSettingsFragment");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
