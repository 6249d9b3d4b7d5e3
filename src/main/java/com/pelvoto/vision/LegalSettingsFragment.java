/*
 * Shows two legal-document preferences; tapping either opens a LicensesDialog on a page bundled in
 * the app's assets. A cameraMode flag, passed through the fragment arguments, decides which host
 * activity the fragment casts to: in camera mode CameraActivity's preview is made invisible on
 * start and visible again on stop, otherwise MainActivity's detail pane is shown on start and
 * hidden on stop. onStart also records a screen view with the application's tracker.
 */
package com.pelvoto.vision;

import android.os.Bundle;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.core.LicensesDialog;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Settings screen that opens the licence pages; hides the camera preview or shows the detail container
 * only while it is started.
 */
public class LegalSettingsFragment extends PreferenceFragmentCompat {
  private boolean cameraMode;

  /**
   * Returns false, which reports the click as not handled by this listener.
   */
  private boolean showOpenSourceLicenses(Preference preference) {
    LicensesDialog.newInstance(
        getString(R.string.setting_licenses_title), "file:///android_asset/open_source_licenses.html")
        .show(getFragmentManager(), "LicensesDialog");
    return false;
  }

  private boolean showEndUserLicense(Preference preference) {
    LicensesDialog.newInstance(
        getString(R.string.setting_eula_title), "file:///android_asset/end_user_license_agreement.html")
        .show(getFragmentManager(), "LicensesDialog");
    return false;
  }

  /**
   * The flag goes into the arguments Bundle rather than a field so it survives the fragment being
   * recreated; onCreate reads it back.
   */
  public static LegalSettingsFragment newInstance(boolean cameraMode) {
    LegalSettingsFragment fragment = new LegalSettingsFragment();
    Bundle args = new Bundle();
    args.putBoolean("cameraMode", cameraMode);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Left empty; preferences are loaded in onCreate instead.
   */
  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String parentKey) {

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.legalsettings);

    // Requires the arguments set by newInstance; a fragment built with the plain constructor has
    // no arguments and fails here.
    cameraMode = getArguments().getBoolean("cameraMode");

    Preference openSourcePreferences = findPreference("opensourcelicenses_key");
    Preference endUserLicensePreferences = findPreference("enduserlicenseagreement_key");

    openSourcePreferences.setOnPreferenceClickListener(preference -> showOpenSourceLicenses(preference));

    endUserLicensePreferences.setOnPreferenceClickListener(preference -> showEndUserLicense(preference));
  }

  @Override
  public void onStop() {
    super.onStop();
    // Undoes what onStart did, so the preview or detail pane only changes while this fragment is
    // started.
    if (cameraMode) {
      ((CameraActivity) getActivity()).setPreviewVisibility(View.VISIBLE);
    } else {
      ((MainActivity) getActivity()).setDetailVisible(false);
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    // Analytics
    Tracker mTracker = ((PelvotoApplication) getActivity().getApplication()).getTracker();
    mTracker.setScreenName("LegalSettingsFragment");
    mTracker.send(new HitBuilders.ScreenViewBuilder().build());

    if (cameraMode) {
      ((CameraActivity) getActivity()).setPreviewVisibility(View.INVISIBLE);
    } else {
      ((MainActivity) getActivity()).setDetailVisible(true);
    }
  }
}
