/*
 * Dialog of check boxes that edits the recordings list filter: fixed boxes for sound, motion and
 * manual events, plus one box per camera passed in through newInstance. onCreateView reads the
 * current FilterState from the injected EventListAdapter, sets every box from it and only then
 * attaches listeners. Each listener changes that same FilterState object in place, hands it back
 * through applyFilter and sends an analytics event naming the change. The list therefore updates
 * on every tap, not when the dialog closes.
 */
package com.pelvoto.vision;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class FilterDialogFragment extends DialogFragment {

    private Tracker tracker;

    /**
     * Package-visible so FragmentSettingsInjector can assign it; onCreateView dereferences it
     * right after the component's visit call.
     */
    EventListAdapter filterSettings;

    private void onManualToggled (EventListAdapter.FilterState filterState, CompoundButton buttonView, boolean isChecked) {
        filterState.showManual = isChecked;
        filterSettings.applyFilter(filterState);

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("RecordingsFilterFragment")
                .setAction(isChecked ? "manualOn" : "manualOff")
                .build());
    }

    /**
     * Stores the camera count and, for each index, the display name and id under keys such as
     * camera_0 and cameraid_0, so cameraNumber 2 gives four string entries. Both arrays need at
     * least cameraNumber elements, or an ArrayIndexOutOfBoundsException is thrown.
     */
    static FilterDialogFragment newInstance(int cameraNumber, String [] cameraName, String [] cameraIds) {
        FilterDialogFragment dialogFragment = new FilterDialogFragment();
        Bundle args = new Bundle();
        args.putInt("camera_number", cameraNumber);
        for (int i = 0; i < cameraNumber; i++) {
            args.putString("camera_" + i, cameraName[i]);
            args.putString("cameraid_" + i, cameraIds[i]);
        }
        dialogFragment.setArguments(args);
        return dialogFragment;
    }


    private void onCameraToggled (EventListAdapter.FilterState filterState, String cameraId, CompoundButton buttonView, boolean isChecked) {
        // Visibility is keyed by camera id, not by the box's label, so cameras with equal names
        // stay distinct.
        filterState.cameraVisibility.put(cameraId, isChecked);
        filterSettings.applyFilter(filterState);

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("RecordingsFilterFragment")
                .setAction(isChecked ? "cameraOn" : "cameraOff")
                .build());
    }

    private void onSoundToggled (EventListAdapter.FilterState filterState, CompoundButton buttonView, boolean isChecked) {
        filterState.showSound = isChecked;
        filterSettings.applyFilter(filterState);

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("RecordingsFilterFragment")
                .setAction(isChecked ? "soundOn" : "soundOff")
                .build());
    }

    private void onMotionToggled (EventListAdapter.FilterState filterState, CompoundButton buttonView, boolean isChecked) {
        filterState.showMotion = isChecked;
        filterSettings.applyFilter(filterState);

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("RecordingsFilterFragment")
                .setAction(isChecked ? "motionOn" : "motionOff")
                .build());
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_filter, container, false);
        ((MainActivity)getActivity()).getAppComponent().visit(this);
        tracker = ((PelvotoApplication) (getActivity().getApplication())).getTracker();
        LinearLayout filterLayout = rootView.findViewById(R.id.dialog_filter_layout);
        AppCompatCheckBox cb_showSound = rootView.findViewById(R.id.dialog_filter_sound);
        AppCompatCheckBox cb_showMotion = rootView.findViewById(R.id.dialog_filter_motion);
        AppCompatCheckBox cb_showManual = rootView.findViewById(R.id.dialog_filter_manual);
        EventListAdapter.FilterState filterState = filterSettings.getFilterState();
        cb_showSound.setChecked(filterState.showSound);
        cb_showMotion.setChecked(filterState.showMotion);
        cb_showManual.setChecked(filterState.showManual);

        // Rebuilds the per-camera boxes from the arguments, so the count and keys must match what
        // newInstance stored.
        int num_cameras = getArguments().getInt("camera_number");
        for (int i = 0; i < num_cameras; i++) {
            AppCompatCheckBox cameraCheckbox = new AppCompatCheckBox(getActivity());
            cameraCheckbox.setText(getArguments().getString("camera_" + i));
            filterLayout.addView(cameraCheckbox);
            String cameraId = getArguments().getString("cameraid_" + i);
            // A camera not yet in the map defaults to visible and is written into the shared
            // state, so the get below always finds the key.
            if (!filterState.cameraVisibility.containsKey(cameraId)) {
                filterState.cameraVisibility.put(cameraId, true);
            }
            cameraCheckbox.setChecked(filterState.cameraVisibility.get(cameraId));

            // Listeners are attached after setChecked, so setting the initial state triggers no
            // filter update or analytics event.
            cameraCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> onCameraToggled(filterState, cameraId, buttonView, isChecked));
        }



        // The fixed boxes follow the same order: their listeners come after their setChecked calls
        // above.
        cb_showSound.setOnCheckedChangeListener((buttonView, isChecked) -> onSoundToggled(filterState, buttonView, isChecked));
        cb_showMotion.setOnCheckedChangeListener((buttonView, isChecked) -> onMotionToggled(filterState, buttonView, isChecked));
        cb_showManual.setOnCheckedChangeListener((buttonView, isChecked) -> onManualToggled(filterState, buttonView, isChecked));

        return rootView;
    }


}
