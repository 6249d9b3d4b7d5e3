/*
 * Shows a rate-the-app alert whose title, message and three button labels come from remote config,
 * offering feedback, close or rate. onCreateDialog first has the host MainActivity's component
 * inject remoteConfig and preferences. It then reads the camera count passed through newInstance
 * and logs an open event to both trackers. Each button handler logs its own action. Feedback and
 * rate set review_displayed in preferences, while close may reset install_time instead and leaves
 * review_displayed untouched.
 */
package com.pelvoto.vision;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.freshchat.consumer.sdk.Freshchat;
import com.freshchat.consumer.sdk.exception.MethodNotAllowedException;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Map;

import javax.inject.Inject;

public class RateUsDialogFragment extends DialogFragment {
    @Inject
    FirebaseRemoteConfig remoteConfig;

    @Inject
    SharedPreferences preferences;
    /**
     * Assigned in onCreateDialog before any button exists, so onRateClicked can log through it.
     */
    private FirebaseAnalytics analytics;

    private void onFeedbackClicked(DialogInterface dialog, int which) {
        Tracker mTracker = ((PelvotoApplication) getActivity().getApplication()).getTracker();
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("RateUsDialogFragment")
                .setAction("SendFeedback")
                .build());

        // Set on feedback as on rate; apply writes in the background, so the click handler does
        // not wait on storage.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("review_displayed", true);
        editor.apply();

        // The host must be MainActivity, which builds the user info sent to Freshchat.
        MainActivity activity = (MainActivity) getActivity();
        Map<String, String> supportProperties = activity.buildSupportUserInfo();
        try {
            Freshchat.getInstance(getActivity().getApplicationContext()).setUserProperties(supportProperties);
        } catch (MethodNotAllowedException e) {
            e.printStackTrace();
        }
        Freshchat.showConversations(getActivity().getApplicationContext());
    }

    private void onCloseClicked(int licensedCameras, DialogInterface dialog, int which) {
        Tracker mTracker = ((PelvotoApplication) getActivity().getApplication()).getTracker();
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("RateUsDialogFragment")
                .setAction("Close")
                .build());
        // With licensedCameras at 1, install_time becomes the current time; with 2 or more nothing
        // is written, so closing leaves preferences unchanged.
        if(licensedCameras < 2) {

            // Fewer than two licensed cameras: reset the install time
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("install_time", System.currentTimeMillis());
            editor.apply();
        }
    }

    private void onRateClicked(DialogInterface dialog, int which) {
        Tracker mTracker = ((PelvotoApplication) getActivity().getApplication()).getTracker();
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("RateUsDialogFragment")
                .setAction("Rate")
                .build());
        analytics.logEvent("Rateus_Done", new Bundle());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("review_displayed", true);
        editor.apply();

        // Opens the store listing through the market scheme for this app's package id.
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pelvoto.vision"));
        startActivity(marketIntent);
    }

    /**
     * Stores the count in the arguments bundle so it survives the fragment being recreated.
     * onCreateDialog reads it back, and a fragment made without this method has no arguments to
     * read.
     */
    public static RateUsDialogFragment newInstance(int licensedCameras) {
        RateUsDialogFragment fragment = new RateUsDialogFragment();
        Bundle args = new Bundle();
        args.putInt("licensedCameras", licensedCameras);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ((MainActivity) getActivity()).getAppComponent().visit(this);
        final int licensedCameras = getArguments().getInt("licensedCameras");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        analytics = FirebaseAnalytics.getInstance(getContext());

        Tracker mTracker = ((PelvotoApplication) getActivity().getApplication()).getTracker();
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("RateUsDialogFragment")
                .setAction("open")
                .build());
        analytics.logEvent("Rateus_Open", new Bundle());

        // Negative maps to feedback, neutral to close and positive to rate; the close lambda
        // captures the camera count read above.
        builder.setTitle(remoteConfig.getString("rateus_dialog_title"))
                .setMessage(remoteConfig.getString("rateus_dialog_message"))
                .setNegativeButton(remoteConfig.getString("rateus_dialog_feedback_button"), (dialog, which) -> onFeedbackClicked(dialog, which))
                .setNeutralButton(remoteConfig.getString("rateus_dialog_close_button"), (dialog, which) -> onCloseClicked(licensedCameras, dialog, which))
                .setPositiveButton(remoteConfig.getString("rateus_dialog_rate_button"), (dialog, which) -> onRateClicked(dialog, which));

        return builder.create();
    }
}
