/*
 * Declares one visit overload for each of a set of activities, fragments, dialogs and a motion
 * detector, so that a single implementation can act on each kind separately. An implementation
 * must supply every overload. A class that calls visit(this) reaches the overload for its own
 * type.
 */
package app.core;

import com.pelvoto.vision.HttpDataChannelFragment;
import com.pelvoto.vision.CameraActivity;
import com.pelvoto.vision.CameraListFragment;
import com.pelvoto.vision.CameraSettingsFragment;
import com.pelvoto.vision.FilterDialogFragment;
import com.pelvoto.vision.LocalCameraSettingsFragment;
import com.pelvoto.vision.MainActivity;
import com.pelvoto.vision.MainSettingsFragment;
import com.pelvoto.vision.MonitorFragment;
import com.pelvoto.vision.MotionDetector;
import com.pelvoto.vision.MotionZoneFragment;
import com.pelvoto.vision.PlaybackFragment;
import com.pelvoto.vision.RateUsDialogFragment;
import com.pelvoto.vision.EventListFragment;
import com.pelvoto.vision.ShareCameraFragment;
import com.pelvoto.vision.LoginFragment;
import com.pelvoto.vision.StoreFragment;
import com.pelvoto.vision.DeleteRecordingsDialog;

/**
 * The overload is chosen at compile time from the argument's static type, not its runtime class.
 * An argument typed as a shared supertype matches none of these overloads and does not compile.
 */
public interface ViewVisitor {
    void visit(MainActivity mainActivity);

    void visit(HttpDataChannelFragment presenter);

    void visit(MainSettingsFragment mainSettingsFragment);

    void visit(StoreFragment storeFragment);

    void visit(RateUsDialogFragment rateUsDialogFragment);

    void visit(LocalCameraSettingsFragment localCameraSettingsFragment);

    void visit(FilterDialogFragment filterDialogFragment);

    void visit(DeleteRecordingsDialog deleteRecordingsDialog);

    void visit(CameraActivity cameraActivity);

    void visit(MotionZoneFragment motionZoneFragment);

    void visit(MotionDetector motionDetector);

    void visit(CameraSettingsFragment cameraSettingsFragment);

    void visit(ShareCameraFragment shareCameraFragment);

    void visit(CameraListFragment cameraListFragment);

    void visit(MonitorFragment monitorFragment);

    void visit(LoginFragment signInFragment);

    void visit(EventListFragment recordingsFragment);

    void visit(PlaybackFragment playbackFragment);
}
