/*
 * Settings screen for the local camera, hosted by CameraActivity: it edits the camera name,
 * switches Bluetooth scanning, turns a lock-screen option backed by device administration on or
 * off, shows the app version and opens LegalSettingsFragment. onCreate calls the activity
 * component's visit with this before super.onCreate and before reading preferencesName, which
 * names the shared preferences file the settings are stored in. Turning Bluetooth on first checks
 * the coarse location permission; while a request is pending the switch is unchecked, and
 * onRequestPermissionsResult checks it again and starts the scan once every result is granted. The
 * camera preview is hidden while the fragment is started.
 */
package com.pelvoto.vision;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.snackbar.Snackbar;

public class LocalCameraSettingsFragment extends PreferenceFragmentCompat {
  /**
   * Tags the location permission request so onRequestPermissionsResult can recognise its answer.
   */
  private static final int LOCATION_REQUEST_CODE = 10343;
  /**
   * Tags the device admin activity so onActivityResult can recognise its result.
   */
  private static final int DEVICE_ADMIN_REQUEST_CODE = 10344;

  /**
   * Package-visible so LocalCameraFieldInjector can assign it; onCreate passes it to
   * setSharedPreferencesName.
   */
  String preferencesName;

  /**
   * Last camera name seen, starting from the "name" argument; used to skip updates when a name is
   * saved unchanged.
   */
  private String currentName;

  /**
   * Anchor view for the permission rationale Snackbar, looked up in the activity's layout in
   * onCreate.
   */
  private View cameraLayout;
  private SwitchPreference bluetoothSwitch;
  private SwitchPreference lockScreenSwitch;

  private DevicePolicyManager devicePolicyManager;
  private ComponentName adminComponent;

  private Tracker tracker;

  /**
   * Returns true when the permission is not yet granted and a request was started, either directly
   * or behind a rationale Snackbar, and false when it is already granted, so the caller may go
   * ahead.
   */
  private boolean ensureLocationPermission() {
    int permissionState =
        androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
    // Returns false if the permission is already granted.
    if (permissionState != PackageManager.PERMISSION_GRANTED) {
      // Otherwise, request permission
      if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
        // LENGTH_INDEFINITE keeps the explanation up until the user taps OK, and only that tap
        // sends the request.
        Snackbar.make(cameraLayout, R.string.permissions_bluetooth_explanation, Snackbar.LENGTH_INDEFINITE)
            .setAction(
                R.string.OK,
                new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                    requestLocationPermission(view);
                  }
                })
            .show();
      } else {
        // Request permission. It's possible this can be auto answered if device policy
        // sets the permission in a given state or the user denied the request
        // previously with the checkbox  unchecked("Don't ask again").
        androidx.core.app.ActivityCompat.requestPermissions(getActivity(),
            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_REQUEST_CODE);
      }
      // True even when only the Snackbar was shown, so the caller unchecks the switch in both
      // cases.
      return true;
    }

    return false;
  }

  /**
   * Requests the location permission when the Snackbar action is clicked.
   *
   * @param view The clicked view.
   */
  private void requestLocationPermission(final View view) {
    // The Snackbar action can fire after the fragment has left its activity, when getActivity()
    // returns null.
    if (getActivity() == null) {
      return;
    }
    androidx.core.app.ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
        LOCATION_REQUEST_CODE);
  }

  /**
   * Only a name that differs from currentName updates the summary and the activity; the analytics
   * event is sent either way. Example: currentName "Door" and newValue "Door" skips both updates
   * but still logs "cameraName". Returning true lets the preference store the new value.
   */
  private boolean onCameraNameChanged(EditTextPreference preference, Preference changedPreference, Object newValue) {
    final String newCameraName = (String) newValue;
    if (!newCameraName.equals(currentName)) {
      currentName = newCameraName;
      // Update the summary text with the new name
      preference.setSummary(newCameraName);

      // Pass the new name to the activity
      ((CameraActivity) getActivity()).setCameraName(currentName);
    }

    // Analytics
    tracker.send(
        new HitBuilders.EventBuilder()
            .setCategory("LocalCameraSettingsFragment")
            .setAction("cameraName")
            .build());

    return true;
  }

  /**
   * Replaces this fragment in fragment_container with LegalSettingsFragment in camera mode and
   * adds the change to the back stack, so Back returns to these settings.
   */
  private boolean openLegalInformation(Preference preference) {
    FragmentTransaction transaction = getFragmentManager().beginTransaction();
    transaction.replace(R.id.fragment_container, LegalSettingsFragment.newInstance(true), "LegalSettingsFragment");
    transaction.addToBackStack(null);
    transaction.commit();

    // Analytics
    tracker.send(
        new HitBuilders.EventBuilder()
            .setCategory("LocalCameraSettingsFragment")
            .setAction("legalInformation")
            .build());

    return false;
  }

  /**
   * A SwitchPreference toggles its checked state before calling the click listener, so isChecked
   * already shows the state the user just chose.
   */
  private boolean onBluetoothToggled(Preference preference) {
    if (bluetoothSwitch.isChecked()) {
      // When a permission request starts, the switch is reset to off; onRequestPermissionsResult
      // turns it back on after the request is granted.
      if (ensureLocationPermission()) {
        // Permission was requested, so bluetooth won't be activated until permission is granted
        bluetoothSwitch.setChecked(false);
        return true;
      }

      // Start the Bluetooth scan
      ((CameraActivity) getActivity()).restartBluetoothScan();

      // Analytics
      tracker.send(
          new HitBuilders.EventBuilder()
              .setCategory("LocalCameraSettingsFragment")
              .setAction("bluetoothOn")
              .build());
    } else {
      ((CameraActivity) getActivity()).resetSensorReadingsAndRegister();

      // Analytics
      tracker.send(
          new HitBuilders.EventBuilder()
              .setCategory("LocalCameraSettingsFragment")
              .setAction("bluetoothOff")
              .build());
    }

    return true;
  }

  /**
   * Stores the current camera name in the arguments; onCreate reads it back as currentName and as
   * the preference's text and summary.
   */
  public static LocalCameraSettingsFragment newInstance(String previousName) {
    LocalCameraSettingsFragment fragment = new LocalCameraSettingsFragment();
    Bundle args = new Bundle();
    args.putString("name", previousName);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Left empty; preferences are loaded in onCreate once the shared preferences name is set.
   */
  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String parentKey) {

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Any result code, accepted or cancelled, navigates back from this screen.
    if (requestCode == DEVICE_ADMIN_REQUEST_CODE) {
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          ((CameraActivity) getActivity()).navigateBack();
        }
      });
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    ((CameraActivity) getActivity()).getActivityComponent().visit(this);
    super.onCreate(savedInstanceState);

    // Must come before addPreferencesFromResource so the loaded preferences read and write the
    // named file instead of the default one.
    getPreferenceManager().setSharedPreferencesName(preferencesName);
    addPreferencesFromResource(R.xml.localcamerasettings);

    // Analytics
    tracker = ((PelvotoApplication) getActivity().getApplication()).getTracker();
    tracker.send(
        new HitBuilders.EventBuilder()
            .setCategory("LocalCameraSettingsFragment")
            .setAction("open")
            .build());

    currentName = getArguments().getString("name");

    cameraLayout = getActivity().findViewById(R.id.camera_layout);

    // Get references to the preferences
    final EditTextPreference cameraNamePreferences = (EditTextPreference) findPreference("camera_name");
    Preference versionPreferences = findPreference("version_key");
    Preference legalInformationPreferences = findPreference("legalinformation_key");
    bluetoothSwitch = (SwitchPreference) findPreference("bluetoothswitch_key");
    lockScreenSwitch = (SwitchPreference) findPreference("lockscreenswitch_key");

    // Initialize components of the app device policy manager
    devicePolicyManager =
        (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
    // Identifies the PelvotoAdmin receiver that the device policy checks and the activation
    // request refer to.
    adminComponent = new ComponentName(getActivity(), PelvotoAdmin.class);

    // Bluetooth LE is not supported on this device
    if (!getActivity()
        .getPackageManager()
        .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
      // The switch stays visible but cannot be used on devices without Bluetooth LE.
      bluetoothSwitch.setEnabled(false);
    }

    // Set the camera name
    cameraNamePreferences.setText(currentName);
    cameraNamePreferences.setSummary(currentName);

    // Set the version number
    String versionName = "not available";
    // Falls back to "not available" when the package lookup throws NameNotFoundException.
    try {
      versionName =
          getActivity()
              .getPackageManager()
              .getPackageInfo(getActivity().getPackageName(), 0)
              .versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    versionPreferences.setSummary(versionName);

    // Camera name preference changes
    cameraNamePreferences.setOnPreferenceChangeListener(
        new Preference.OnPreferenceChangeListener() {
          @Override
          public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Hands over the typed preference captured above, so the helper can set its summary
            // without a cast.
            return onCameraNameChanged(cameraNamePreferences, preference, newValue);
          }
        });

    // Legal information click
    legalInformationPreferences.setOnPreferenceClickListener(preference -> openLegalInformation(preference));

    // Bluetooth on/off preference
    bluetoothSwitch.setOnPreferenceClickListener(preference -> onBluetoothToggled(preference));

    // Lock screen on/off preference
    lockScreenSwitch.setOnPreferenceChangeListener(
        new Preference.OnPreferenceChangeListener() {
          @Override
          public boolean onPreferenceChange(Preference preference, Object newValue) {
            // newValue is the switch's new state; switching on starts device admin activation only
            // when it is not already active, and switching off removes an active admin.
            if ((boolean) newValue) {
              // Ensure the app is a device admin
              if (!devicePolicyManager.isAdminActive(adminComponent)) {
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                intent.putExtra(
                    DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                    "Permission needed to lock screen. Must be disabled if you want to uninstall CamWatch.");
                // The result comes back through onActivityResult with DEVICE_ADMIN_REQUEST_CODE.
                startActivityForResult(intent, DEVICE_ADMIN_REQUEST_CODE);
              }
            } else if (devicePolicyManager.isAdminActive(adminComponent)) {
              devicePolicyManager.removeActiveAdmin(adminComponent);
            }
            // Always accepts the change, so the switch shows on even while activation is still
            // pending.
            return true;
          }
        });
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    // Only the location request is handled; other request codes are ignored.
    switch (requestCode) {
      case LOCATION_REQUEST_CODE:
        {
          // An interrupted request returns empty arrays, which counts as not granted and leaves
          // the switch off.
          if (grantResults.length < 1) {
            // If user interaction was interrupted, the permission request is cancelled and you
            // receive empty arrays.
            return;
          }

          // Every requested permission must be granted; a single denial leaves the switch off and
          // skips the scan.
          for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
              // Permission denied.
              return;
            }
          }

          // Enable bluetooth after the necessary permissions have been granted
          bluetoothSwitch.setChecked(true);

          // Skips the scan when the host activity is already finishing, though the switch has
          // already been turned on.
          if (getActivity() != null && getActivity().isFinishing()) {
            return;
          }
          ((CameraActivity) getActivity()).restartBluetoothScan();

          break;
        }
    }
  }

  @Override
  public void onStart() {
    // Hiding the preview here and showing it again in onStop ties the preview's visibility to this
    // fragment being started.
    super.onStart();

    // Hide the preview view
    ((CameraActivity) getActivity()).setPreviewVisibility(View.INVISIBLE);

    // Analytics
    Tracker screenTracker = ((PelvotoApplication) getActivity().getApplication()).getTracker();
    screenTracker.setScreenName("LocalCameraSettingsFragment");
    screenTracker.send(new HitBuilders.ScreenViewBuilder().build());
  }

  @Override
  public void onStop() {
    super.onStop();

    // Show the preview view
    ((CameraActivity) getActivity()).setPreviewVisibility(View.VISIBLE);
  }
}
