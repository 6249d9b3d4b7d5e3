/*
 * Full-screen monitor that plays one remote camera's WebRTC video on renderer1 and up to three
 * more cameras on renderer2 to renderer4, with buttons for microphone, loudspeaker, crop,
 * recording, flash, camera side, stats and multiview. Each shown camera has a RendererProxy in
 * selectedCameras, and its target is moved between renderers as the grid changes, so the
 * connection keeps one callback per camera. onCreate reads the camera's settings and onCreateView
 * builds the controls and restores saved state. onResume connects every selected camera and starts
 * a stats poll that repeats about once a second, onPause stops that poll, and onDestroy detaches
 * and releases the renderers. Flash, facing, record and zoom settings go to each camera as one
 * JSON message through the activity's socket service, and a pinch on the video sets the zoom.
 */
package com.pelvoto.vision;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ScaleGestureDetector.SimpleOnScaleGestureListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.RendererCommon;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

import static android.content.Context.CONNECTIVITY_SERVICE;
import static org.webrtc.RendererCommon.ScalingType.SCALE_ASPECT_FILL;
import static org.webrtc.RendererCommon.ScalingType.SCALE_ASPECT_FIT;

public class MonitorFragment extends Fragment {
    /**
     * Log tag, also used as the analytics event category and screen name.
     */
    private static final String TAG = "MonitorFragment";
    /**
     * Argument keys read by onCreate from the bundle built in newInstance.
     */
    private static final String POSITION = "position";
    private static final String CAMERA_ID = "camera_id";
    /**
     * FLASH_MODE and CAMERA_FACING are also saved-state keys in onSaveInstanceState, where they
     * override the argument values on restore.
     */
    private static final String FLASH_MODE = "flash";
    private static final String CAMERA_FACING = "camera";
    /**
     * Request code matched in onRequestPermissionsResult after onMicrophoneClick asks for the
     * audio permission.
     */
    private static final int REQUEST_CODE_RECORD_AUDIO = 1;
    /**
     * Saved-state keys; STATS_STATE keeps the stats table's visibility and STATS_SELECTED keeps
     * the stats button's selected flag, so both are restored separately.
     */
    private static final String STATS_STATE = "statViewVisible";
    private static final String CROP_STATE = "cropSelected";
    private static final String STATS_SELECTED = "statsSelected";
    private static final String RECORD_SELECTED = "recordSelected";

    /**
     * Injected fields are filled by component.visit(this) in onCreate, so none of them may be used
     * before that call.
     */
    @Inject
    WebRtcClient connection;

    @Inject
    HttpDataChannelFragment streams;

    @Inject
    AudioRouteReceiver audioRouteReceiver;

    @Inject
    SharedPreferences prefs;

    /**
     * Used as a list of cameras through getCount and getItem(position); onCreate, onAddCameraClick
     * and the add-camera button visibility all read it.
     */
    @Inject
    AnalyticsTracker cameraAdapter;

    /**
     * The layout that holds renderer1 and the multiview renderers; onCropClick and onCreateView
     * reset it to fill the whole area (0, 0, 100, 100).
     */
    private PercentFrameLayout percentLayout;
    private TableLayout statTable;
    private SurfaceViewRenderer renderer1;
    private SurfaceViewRenderer renderer2;
    private SurfaceViewRenderer renderer3;
    private SurfaceViewRenderer renderer4;
    private TextView frameSizeLabel;
    private TextView fpsLabel;
    private TextView bitrateLabel;
    private TextView delayLabel;
    private TextView packetLossLabel;
    /**
     * Row holding the lower renderers; it may be null, and each slot assignment in the multiview
     * code checks for that before touching it.
     */
    private LinearLayout secondRow;
    private AppCompatImageButton microphoneButton;
    private AppCompatImageButton loudspeakerButton;
    private AppCompatImageButton recordButton;
    private AppCompatImageButton switchCameraButton;
    private AppCompatImageButton cropButton;
    private AppCompatImageButton statsButton;
    private AppCompatImageButton flashButton;
    private AppCompatImageButton addCameraButton;
    private ImageView rectangle;
    /**
     * Draws the square pinch-zoom box into the rectangle image view at focusX and focusY.
     */
    private RectangleDrawable rectangleDrawable;
    private TextView zoomLabel;
    private ImageView wifiBar;
    private ProgressBar buffering;
    private TextView statusLabel;
    /**
     * True between onSaveInstanceState and the next onStart or onCreateView; while true
     * closeFragment does not pop the back stack, because the fragment manager does not allow that
     * after state is saved.
     */
    private boolean savingState;
    /**
     * Id of the main camera, the one shown on renderer1 and the only one whose stats are polled.
     */
    private String cameraId;
    private String flashMode;
    private String cameraFacing;
    /**
     * Camera zoom step in the range 0 to maxZoom; -1 with zoomSupported false when onCreate falls
     * back to the arguments.
     */
    private int zoom;
    private int maxZoom;
    /**
     * Maximum zoom as a percentage, where 100 means x1.0; updateZoomLabel maps zoomScale onto 100
     * to zoomLimit.
     */
    private int zoomLimit;
    private boolean zoomSupported;
    private boolean cropEnabled;
    /**
     * Last clamped pinch focus point; sendCameraSettings turns it into the box corner that it
     * sends.
     */
    private float focusX, focusY;
    private float videoWidth, videoHeight;
    /**
     * Half the side of the zoom box in pixels, recomputed by the clamp helpers and updateZoomLabel
     * from the view size and zoomScale.
     */
    private float indicatorOffset;
    /**
     * Camera id to proxy for each camera on screen; the main camera is added in onCreateView and
     * the others through the multiview dialog or saved state.
     */
    private HashMap<String, RendererProxy> selectedCameras;

    private ScaleGestureDetector zoomDetector;
    /**
     * Pinch scale from 1.0 to 11.0; 1.0 is no zoom and each unit is one tenth of maxZoom.
     */
    private float zoomScale = 1.0f;

    /**
     * Self-rescheduling stats poll built in onCreateView; it is posted on renderer1 and removed in
     * onPause.
     */
    private Runnable statsUpdater;
    /**
     * Baseline for the bitrate calculation; -1 means no sample yet, so the first stats tick only
     * records a baseline.
     */
    private long lastStatsTime = -1;
    private long lastBytesReceived = -1;
    private Tracker tracker;
    /**
     * Fires once after 5 seconds to show the buffering spinner; it is cancelled and set to null
     * once video with a positive frame size arrives, or in onDestroy.
     */
    private Timer timer;
    /**
     * Cover over the video, shown in onPause and faded out in onResume.
     */
    private View shutter;

    /**
     * Makes sure the camera with this id is streaming into its proxy, reconnecting the peer when
     * it is not connected or carries only data. It returns quietly when the fragment is detached.
     */
    private void connectCamera(@NonNull String id) {
        if (getActivity() == null)
            return;

        NetworkInfo networkInfo = ((ConnectivityManager) getActivity().getSystemService(
                CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        streams.setStreamActive(id, true);
        // The bitrate limit is only applied on an active non-wifi network, and 0 is the default
        // when the preference is missing; on wifi the limit is left as it is, and onDestroy resets
        // it to 0.
        if (networkInfo != null && networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
            int limitBandwidth = prefs.getInt("viewerbitrate_key", 0);
            connection.setBitrateLimit(limitBandwidth);
        }
        boolean connected = connection.isConnected(id);
        // The proxy is attached before any connect, so frames from a new connection reach the
        // proxy and its current target.
        connection.attachVideoRenderer(id, selectedCameras.get(id));
        // A data-only or not-connected peer is torn down and marked disconnected so that the
        // connect below starts a fresh video connection.
        if (!connected || connection.isDataOnly(id)) {
            connection.disconnectPeer(id);
            connection.markDisconnected(id);
            connected = false;
        }

        if (!connected) {
            Log.d(TAG, "not connected");
            connection.connect(id, false, null);
        } else {
            Log.d(TAG, "already connected");
        }

        // start updating stats every second after connect
        if (renderer1 != null) {
            renderer1.postDelayed(statsUpdater, 1000);
        }
    }

    /**
     * Flattens a stats report into name to value; when a name appears twice, the later value wins.
     */
    @NonNull
    private Map<String, String> reportToMap(@NonNull StatsReport report) {
        Map<String, String> transform = new HashMap<>();
        for (StatsReport.Value value : report.values) {
            transform.put(value.name, value.value);
        }
        return transform;
    }

    /**
     * Turning the microphone on first needs the audio permission; when it is missing the button
     * stays off, and onRequestPermissionsResult selects it and enables the microphone if the user
     * grants it.
     */
    private void onMicrophoneClick(@NonNull View v) {
        if (!v.isSelected()) {
            if (ContextCompat.checkSelfPermission(
                    getActivity(), Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_RECORD_AUDIO);
                return;
            }
        }
        // Only reached when turning off, or when turning on with the permission granted; the new
        // selected state drives the analytics event and the connection.
        v.setSelected(!v.isSelected());

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(TAG)
                .setAction(v.isSelected() ? "microphoneOn" : "microphoneOff")
                .build());

        connection.setMicrophoneEnabled(v.isSelected());
    }

    /**
     * Toggles the loudspeaker for the main camera and stores the choice under "loudspeaker", which
     * onCreateView reads back with true as the default.
     */
    private void onLoudspeakerClick(@NonNull View v) {
        v.setSelected(!v.isSelected());
        connection.setSpeaker(cameraId, v.isSelected());

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("loudspeaker", v.isSelected());
        editor.apply();

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(TAG)
                .setAction(v.isSelected() ? "loudspeakerOn" : "loudspeakerOff")
                .build());
    }

    /**
     * Switches all four renderers between aspect fill (crop on) and aspect fit, and saves the
     * choice under "crop".
     */
    private void onCropClick(@NonNull View v) {
        v.setSelected(!v.isSelected());

        RendererCommon.ScalingType scalingType = v.isSelected() ? SCALE_ASPECT_FILL : SCALE_ASPECT_FIT;
        renderer1.setScalingType(scalingType);
        renderer2.setScalingType(scalingType);
        renderer3.setScalingType(scalingType);
        renderer4.setScalingType(scalingType);
        // Layout percentages are reset to the full area each time the scaling type changes.
        percentLayout.setPercentages(0, 0, 100, 100);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("crop", v.isSelected());
        editor.apply();

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(TAG)
                .setAction(v.isSelected() ? "cropOn" : "cropOff")
                .build());
    }

    /**
     * The record flag travels inside the camera settings message, so every selected camera is sent
     * new settings with recordButton's new state.
     */
    private void onRecordClick(@NonNull View v) {
        v.setSelected(!v.isSelected());

        if (v.isSelected()) {
            // Red tint marks recording on and white marks it off.
            recordButton.setColorFilter(getResources().getColor(android.R.color.holo_red_dark));
        } else {
            recordButton.setColorFilter(getResources().getColor(android.R.color.white));
        }

        for (String id : selectedCameras.keySet()) {
            sendCameraSettings(id);
        }

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(TAG)
                .setAction(v.isSelected() ? "recordOn" : "recordOff")
                .build());
    }

    /**
     * Fades the stats table in or out; showStats only writes values while the table is shown.
     */
    private void onStatsClick(@NonNull View v) {
        v.setSelected(!v.isSelected());

        if (v.isSelected()) {
            // Alpha starts at 0 before the table is made visible so the fade-in starts from
            // transparent.
            statTable.setAlpha(0f);
            statTable.setVisibility(View.VISIBLE);
            statTable.animate().alpha(1f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    super.onAnimationEnd(animator);
                    statTable.clearAnimation();
                }
            });
        } else {
            // The table becomes INVISIBLE only after the fade-out ends, so it can still be seen
            // during the animation.
            statTable.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    super.onAnimationEnd(animator);
                    statTable.setVisibility(View.INVISIBLE);
                    statTable.clearAnimation();
                }
            });
        }

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(TAG)
                .setAction(v.isSelected() ? "statsOn" : "statsOff")
                .build());
    }

    /**
     * Cycles the flash through three states stored as two view flags: Off (neither flag) to On
     * (activated), On to Auto (activated and selected), Auto back to Off. setFlashMode uses the
     * same flag mapping.
     */
    private void onFlashClick(@NonNull View v) {
        if (v.isActivated()) {
            if (v.isSelected()) {
                v.setActivated(false);
                v.setSelected(false);
                flashMode = "Off";
            } else {
                v.setSelected(true);
                flashMode = "Auto";
            }
        } else {
            v.setActivated(true);
            v.setSelected(false);
            flashMode = "On";
        }

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(TAG)
                .setAction("Flash" + flashMode)
                .build());

        // Each selected camera gets the new flash mode through a settings message.
        for (String id : selectedCameras.keySet()) {
            sendCameraSettings(id);
        }
    }

    /**
     * Selected means "front" and not selected means "rear", the same mapping used by
     * setCameraFacing and onCreateView.
     */
    private void onSwitchCameraClick(@NonNull View v) {
        v.setSelected(!v.isSelected());
        if (v.isSelected()) {
            cameraFacing = "front";
        } else {
            cameraFacing = "rear";
        }

        for (String id : selectedCameras.keySet()) {
            sendCameraSettings(id);
        }

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(TAG)
                .setAction(cameraFacing + "Camera")
                .build());
    }

    /**
     * Opens a multi-choice dialog of every camera except the main one, where checking adds a
     * camera to the grid and unchecking removes it.
     */
    private void onAddCameraClick(View v) {

        // With no cameras in the adapter there is nothing to list.
        if (cameraAdapter.getCount() <= 0) {
            return;
        }

        // The arrays have one slot fewer than the adapter because the main camera is left out;
        // this assumes cameraId appears exactly once in the adapter.
        final CharSequence[] cameras = new CharSequence[cameraAdapter.getCount() - 1];
        final boolean[] selectedBools = new boolean[cameraAdapter.getCount() - 1];
        final String[] camIds = new String[cameraAdapter.getCount() - 1];

        int position = 0, count = 0;

        // If cameraId is not in the adapter, the last entry overflows the arrays; that exception
        // is caught and the dialog is not shown.
        try {
            while (position < cameraAdapter.getCount()) {
                if (!cameraAdapter.getItem(position).getCameraId().equals(cameraId)) {
                    cameras[count] = cameraAdapter.getItem(position).getCameraName();
                    camIds[count] = cameraAdapter.getItem(position)
                            .getCameraId();

                    // The checkbox starts checked for cameras that already have a proxy in
                    // selectedCameras.
                    selectedBools[count] = selectedCameras.containsKey(
                            cameraAdapter.getItem(position).getCameraId());

                    count++;
                }

                position++;
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            ex.printStackTrace();
            return;
        }

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.monitor_multiview)
                .setMultiChoiceItems(cameras, selectedBools, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // which indexes camIds, which lines up with the dialog items because both
                        // were filled in the same loop.
                        try {
                            final String id = camIds[which];
                            if (isChecked) {
                                // A camera that already has a proxy is ignored, so a second check
                                // does not attach it twice.
                                if (selectedCameras.get(id) == null) {
                                    selectedCameras.put(id, new RendererProxy());
                                } else if (isChecked) {
                                    return;
                                }

                                // Counts the true entries in selectedBools to decide whether the
                                // grid is full.
                                int trueCount = 0;
                                for (boolean bool : selectedBools) {
                                    if (bool) {
                                        trueCount++;
                                    }
                                }

                                // At four or more, the camera currently on renderer4 is evicted
                                // the same way as an uncheck, which frees a slot for the new
                                // camera.
                                if(trueCount >= 4) {
                                    for (String camId : selectedCameras.keySet()) {
                                        if(selectedCameras.get(camId).getTarget() == renderer4) {
                                            renderer4.setVisibility(View.GONE);
                                            connection.detachVideoRenderer(camId);
                                            selectedCameras.get(camId).setTarget(null);
                                            selectedCameras.remove(camId);
                                            connection.disconnectPeer(camId);
                                            streams.setStreamActive(camId, false);
                                            streams.setStreamEnabled(camId, false);
                                            break;
                                        }
                                    }
                                }

                                // Slots fill in order. Example with secondRow present: the first
                                // extra camera gets renderer2; the second gets renderer3 and also
                                // makes renderer4 and the row visible; the third finds renderer4
                                // already visible and is put there by the last branch.
                                if (renderer2.getVisibility() == View.GONE) {
                                    renderer2.setVisibility(View.VISIBLE);
                                    selectedCameras.get(id).setTarget(renderer2);
                                } else if (renderer3.getVisibility() == View.GONE){
                                    renderer3.setVisibility(View.VISIBLE);
                                    if(secondRow != null)
                                    {
                                        renderer4.setVisibility(View.VISIBLE);
                                        secondRow.setVisibility(View.VISIBLE);
                                    }

                                    selectedCameras.get(id).setTarget(renderer3);
                                } else if (renderer4.getVisibility() == View.GONE)
                                {
                                    renderer4.setVisibility(View.VISIBLE);
                                    selectedCameras.get(id).setTarget(renderer4);
                                } else if (secondRow != null)
                                {
                                    selectedCameras.get(id).setTarget(renderer4);
                                }

                                // Stream flags are set around connectCamera the same way onResume
                                // does for each camera.
                                streams.setStreamActive(id, true);
                                connectCamera(id);
                                streams.setStreamPlaying(id, true);

                                // With the grid full the dialog closes after the add.
                                if (trueCount >= 4) {
                                    dialog.dismiss();
                                }

                                tracker.send(new HitBuilders.EventBuilder()
                                        .setCategory(TAG)
                                        .setAction("AddMultiview")
                                        .build());
                            } else {
                                // Hides whichever renderer showed this camera; the main camera on
                                // renderer1 is not in the list, so it cannot be removed here.
                                if (renderer2 == selectedCameras
                                        .get(id).getTarget()) {
                                    renderer2.setVisibility(View.GONE);
                                } else if (renderer3 == selectedCameras
                                        .get(id).getTarget()) {
                                    renderer3.setVisibility(View.GONE);
                                } else if(renderer4 == selectedCameras
                                        .get(id).getTarget()) {
                                    renderer4.setVisibility(View.GONE);
                                }

                                // The second row is hidden only when both of its renderers are
                                // gone.
                                if(renderer3.getVisibility() == View.GONE && renderer4.getVisibility() == View.GONE && secondRow != null)
                                {
                                    secondRow.setVisibility(View.GONE);
                                }

                                // Detaching and clearing the proxy target comes before the
                                // disconnect, so no further frame is drawn on a hidden view.
                                connection.detachVideoRenderer(id);
                                selectedCameras.get(id).setTarget(null);
                                selectedCameras.remove(id);
                                connection.disconnectPeer(id);
                                streams.setStreamActive(id, false);
                                streams.setStreamEnabled(id, false);

                                tracker.send(new HitBuilders.EventBuilder()
                                        .setCategory(TAG)
                                        .setAction("DelMultiview")
                                        .build());
                            }
                        } catch (ArrayIndexOutOfBoundsException ex) {
                            // An index error in the handler is logged and sent to the ACRA error
                            // reporter instead of crashing the dialog.
                            Log.e(TAG, ex.getMessage());
                            ACRA.getErrorReporter().handleException(ex);
                        }
                    }
                }).create().show();

    }

    /**
     * Marks every selected stream inactive and disabled, then empties the map; onDestroy runs it
     * on a new thread after disconnecting the peers.
     */
    private void disconnectAll() {
        for (String id : selectedCameras.keySet()) {
            streams.setStreamActive(id, false);
            streams.setStreamEnabled(id, false);
        }

        selectedCameras.clear();
    }

    /**
     * Leaves the monitor by popping the back stack, unless the fragment is detached or its state
     * is already saved.
     */
    private void closeFragment() {
        if (getActivity() != null && !savingState) {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Builds the fragment with arguments; onCreate uses cameraId, flash and camera only when
     * position is not a valid adapter index.
     */
    @NonNull
    public static MonitorFragment newInstance(int position, String cameraId, String flash, String camera) {
        MonitorFragment monitorFragment = new MonitorFragment();

        Bundle bundle = new Bundle();
        bundle.putInt(POSITION, position);
        bundle.putString(CAMERA_ID, cameraId);
        bundle.putString(FLASH_MODE, flash);
        bundle.putString(CAMERA_FACING, camera);
        monitorFragment.setArguments(bundle);

        return monitorFragment;
    }

    /**
     * Sends one update_camerasettings JSON message addressed to camId with the current flash mode,
     * facing, record flag and, when zoom is supported, the zoom step and box geometry. Nothing is
     * sent when the activity has no socket service.
     */
    private void sendCameraSettings(String camId) {
        JSONObject message = new JSONObject();
        try {
            message.put("message_type", "update_camerasettings");
            message.put("to", camId);
            message.put("flash", flashMode);
            message.put("camera", cameraFacing);
            message.put("record", recordButton.isSelected());

            // Zoom fields are left out for cameras without zoom support, so the message then
            // carries only flash, camera and record.
            if (zoomSupported) {
                message.put("zoom", zoom);

                if (renderer1 != null) {
                    // Only y uses the on-screen location; x uses renderer1's position in its
                    // parent.
                    int[] location = new int[2];
                    renderer1.getLocationOnScreen(location);

                    Log.d(TAG, "x: " + (focusX - indicatorOffset - renderer1.getX()) + "  " +
                            "y: " + (focusY - indicatorOffset - location[1]) + " " +
                            "width: " + videoWidth + " " +
                            "height: " + videoHeight + " " +
                            "zoom: " + zoom);

                    // Subtracting indicatorOffset gives the box's top-left corner relative to
                    // renderer1. Example: focus (540, 960), offset 243 and renderer1 at x 0 and
                    // screen y 0 give x 297 and y 717.
                    message.put("x", focusX - indicatorOffset - renderer1.getX());
                    message.put("y", focusY - indicatorOffset - location[1]);
                    // The renderer size in pixels is sent with the corner so the receiver can
                    // scale the box to the video.
                    message.put("width", videoWidth);
                    message.put("height", videoHeight);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // getActivity is cast to MainActivity, so the fragment must be hosted by that activity.
        if (((MainActivity) getActivity()).getSocketService() == null) {
            return;
        }
        ((MainActivity) getActivity()).getSocketService().sendMessage(message);
    }

    /**
     * Writes one stats sample into the table labels; it must run on the UI thread, and the stats
     * poll posts it there.
     */
    private void showStats(String frameWidth, String frameHeight, String fps, String packetLoss,
                           String delay, String bitrate) {
        // Skips the update while the stats table is hidden or not attached to a shown window.
        if (!statTable.isShown()) {
            return;
        }

        frameSizeLabel.setText(frameWidth + " x " + frameHeight);
        fpsLabel.setText(fps);
        bitrateLabel.setText(bitrate);
        delayLabel.setText(delay);
        // Packet loss arrives as a whole percentage string, such as "10", and is shown as "10%".
        packetLossLabel.setText(packetLoss + '%');
    }

    /**
     * Lets the owner update the facing from outside; the value is stored even before the view
     * exists, and onCreateView applies it to the button.
     */
    public void setCameraFacing(String facing) {
        cameraFacing = facing;

        // Before onCreateView the button is null, so only the field changes.
        if (switchCameraButton == null) {
            return;
        }

        if (facing.equals("rear")) {
            switchCameraButton.setSelected(false);
        } else {
            switchCameraButton.setSelected(true);
        }
    }

    /**
     * Applies a flash mode to the field and, once the view exists, to the button flags in the same
     * form onFlashClick uses.
     */
    public void setFlashMode(String mode) {
        flashMode = mode;

        if (flashButton == null) {
            return;
        }

        // Any value other than "On" or "Off", such as "Auto", is shown as activated and selected.
        switch (mode) {
            case "On": {
                flashButton.setActivated(true);
                flashButton.setSelected(false);
                break;
            }
            case "Off": {
                flashButton.setActivated(false);
                flashButton.setSelected(false);
                break;
            }
            default: {
                flashButton.setActivated(true);
                flashButton.setSelected(true);
                break;
            }
        }
    }

    /**
     * Closes the monitor when the camera it shows on renderer1 is removed; removals of other
     * cameras are ignored.
     */
    public void onCameraRemoved(String id) {
        if (!id.equals(cameraId)) {
            return;
        }

        // closeFragment is posted to the UI thread, so this may be called from another thread.
        getActivity().runOnUiThread(() -> closeFragment());
    }

    /**
     * Injects dependencies, turns off the drawer and loads the main camera's settings.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection happens first because cameraAdapter and the other injected fields are used
        // right below.
        app.core.ViewVisitor component = ((MainActivity) getActivity()).getAppComponent();
        component.visit(this);

        ((MainActivityCallbacks) getActivity()).setDrawerEnabled(false);

        // A position outside the adapter falls back to the arguments, with zoom and crop turned
        // off.
        int position = getArguments().getInt(POSITION);
        if (position >= cameraAdapter.getCount()) {
            cameraId = getArguments().getString(CAMERA_ID);
            flashMode = getArguments().getString(FLASH_MODE);
            cameraFacing = getArguments().getString(CAMERA_FACING);

            zoom = -1;
            maxZoom = -1;
            zoomLimit = -1;
            zoomSupported = false;
            cropEnabled = false;
        } else {
            cameraId = cameraAdapter.getItem(position).getCameraId();
            flashMode = cameraAdapter.getItem(position).getFlash();
            cameraFacing = cameraAdapter.getItem(position).getCameraSide();
            zoom = cameraAdapter.getItem(position).getCurrentZoom();
            maxZoom = cameraAdapter.getItem(position).getMaxZoom();
            zoomLimit = cameraAdapter.getItem(position).getMaxZoomFactor();
            zoomSupported = cameraAdapter.getItem(position).isZoomSupported();
            cropEnabled = cameraAdapter.getItem(position).isCropSupported();
        }

        // Converts the camera's zoom step to a pinch scale. Example: zoom 25 of maxZoom 50 gives
        // 25 * 10 / 50 + 1 = 6.0; zoom 0 gives 1.0. onScaleEnd applies the inverse.
        zoomScale = zoom * 10f / maxZoom + 1.0f;
        zoomDetector = new ScaleGestureDetector(getActivity(), new ZoomGestureListener());
        // A new map is made on each create, so after a configuration change saved cameras come
        // only from savedInstanceState.
        selectedCameras = new HashMap<>();
    }

    /**
     * Inflates the monitor layout, wires every control, restores saved state, initializes the four
     * renderers and builds the stats poll.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ((MainActivity) getActivity()).getSupportActionBar().hide();
        // The action bar is hidden and the window made full screen here; onDestroy clears the flag
        // and shows the bar again.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        View view = inflater.inflate(R.layout.fragment_monitor, container, false);

        // stats
        statTable = view.findViewById(R.id.monitor_stat2);
        frameSizeLabel = view.findViewById(R.id.monitor_framesize);
        fpsLabel = view.findViewById(R.id.monitor_fps);
        bitrateLabel = view.findViewById(R.id.monitor_bitrate);
        delayLabel = view.findViewById(R.id.monitor_delay);
        packetLossLabel = view.findViewById(R.id.monitor_packetloss);

        // video
        renderer1 = view.findViewById(R.id.monitor_renderer1);
        renderer2 = view.findViewById(R.id.monitor_renderer2);
        renderer3 = view.findViewById(R.id.monitor_renderer3);
        renderer4 = view.findViewById(R.id.monitor_renderer4);
        percentLayout = view.findViewById(R.id.monitor_percentlayout1);
        secondRow = view.findViewById(R.id.monitor_second_videorow);

        microphoneButton = view.findViewById(R.id.monitor_microphone);
        flashButton = view.findViewById(R.id.monitor_flash);
        loudspeakerButton = view.findViewById(R.id.monitor_loudspeaker);
        recordButton = view.findViewById(R.id.monitor_manualrecording);
        switchCameraButton = view.findViewById(R.id.monitor_switchcamera);
        cropButton = view.findViewById(R.id.monitor_crop);
        addCameraButton = view.findViewById(R.id.monitor_addcamera);
        statsButton = view.findViewById(R.id.monitor_stats);

        rectangle = view.findViewById(R.id.monitor_rectangle);
        // The focus box is a custom drawable on an image view, so it can be redrawn with
        // invalidate alone.
        rectangleDrawable = new RectangleDrawable();
        rectangle.setImageDrawable(rectangleDrawable);
        zoomLabel = view.findViewById(R.id.monitor_zoomfactor);

        wifiBar = view.findViewById(R.id.monitor_wifi_2_bar);
        buffering = view.findViewById(R.id.monitor_buffering);
        statusLabel = view.findViewById(R.id.monitor_status);

        shutter = view.findViewById(R.id.monitor_shutter);

        // Tracker for the click, zoom and multiview analytics events.
        tracker = ((PelvotoApplication) getActivity().getApplication()).getTracker();

        boolean microphoneState = false;
        // The loudspeaker and crop defaults are read from preferences with true as the fallback;
        // microphone, stats and record start off.
        boolean loudspeakerState = prefs.getBoolean("loudspeaker", true);
        boolean cropState = prefs.getBoolean("crop", true);
        boolean statsState = false;
        boolean recordState = false;

        // If no video has arrived 5 seconds after the view is built, this shows the buffering
        // spinner, and also the status label when there is no active network.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // getActivity can be null after the fragment detaches; the
                    // NullPointerException from that case is swallowed.
                    getActivity().runOnUiThread(() -> showBuffering());
                } catch (NullPointerException ex) {
                    // ignore exception
                }
            }

            private void showBuffering() {
                buffering.setVisibility(View.VISIBLE);
                if (getActivity() == null) {
                    return;
                }

                ConnectivityManager connectivityManager =
                        (ConnectivityManager) getActivity().getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                // The status label appears only when no network is active.
                if (activeNetworkInfo == null) {
                    statusLabel.setVisibility(View.VISIBLE);
                }
            }
        }, 5000);

        // Speaker state and the camera's data-channel attachment are set for the main camera
        // before the buttons are wired.
        connection.setSpeaker(cameraId, loudspeakerState);
        streams.attachCamera(cameraId, ((MainActivity) getActivity()).getSocketService(), true);
        microphoneState = connection.isMicrophoneOn();

        // A fresh view means no save is pending, so closeFragment may pop the back stack again.
        savingState = false;
        // Saved values override the crop preference and the off defaults for stats and record; the
        // loudspeaker and microphone are not restored from the bundle.
        if (savedInstanceState != null) {
            cropState = savedInstanceState.getBoolean(CROP_STATE);
            statsState = savedInstanceState.getBoolean(STATS_SELECTED);
            recordState = savedInstanceState.getBoolean(RECORD_SELECTED);
        }

        microphoneButton.setSelected(microphoneState);
        loudspeakerButton.setSelected(loudspeakerState);
        cropButton.setSelected(cropState);
        statsButton.setSelected(statsState);

        // Only the recording-on state needs the red tint and the selected flag.
        if (recordState) {
            recordButton.setColorFilter(getResources().getColor(android.R.color.holo_red_dark));
            recordButton.setSelected(recordState);
        }

        microphoneButton.setOnClickListener(v -> onMicrophoneClick(v));
        loudspeakerButton.setOnClickListener(v -> onLoudspeakerClick(v));
        cropButton.setOnClickListener(v -> onCropClick(v));
        recordButton.setOnClickListener(v -> onRecordClick(v));
        statsButton.setOnClickListener(v -> onStatsClick(v));

        // A saved flash mode replaces the one from onCreate before setFlashMode applies it to the
        // button.
        if (savedInstanceState != null && savedInstanceState.containsKey(FLASH_MODE)) {
            flashMode = savedInstanceState.getString(FLASH_MODE);
        }
        setFlashMode(flashMode);
        flashButton.setOnClickListener(v -> onFlashClick(v));

        if (savedInstanceState != null && savedInstanceState.containsKey(CAMERA_FACING)) {
            cameraFacing = savedInstanceState.getString(CAMERA_FACING);
        }
        // Facing is "rear" or anything else; anything else shows the button as selected (front).
        if (cameraFacing.equals("rear")) {
            switchCameraButton.setSelected(false);
        } else {
            switchCameraButton.setSelected(true);
        }
        switchCameraButton.setOnClickListener(v -> onSwitchCameraClick(v));

        // The add-camera button is shown only when there is at least one other camera to add.
        if (cameraAdapter.getCount() > 1) {
            addCameraButton.setVisibility(View.VISIBLE);
        }
        addCameraButton.setOnClickListener(v -> onAddCameraClick(v));

        // Passes every touch to the pinch detector and treats a short tap as a toggle that fades
        // the control buttons out or in.
        percentLayout.setOnTouchListener(new View.OnTouchListener() {
            private long downTime;
            private float downX;
            private float downY;

            // Converts pixels to dp with the display density, so the tap threshold is the same on
            // any screen.
            private float toDp(float px) {
                return px / getResources().getDisplayMetrics().density;
            }

            private float moveDistanceDp(float x1, float y1, float x2, float y2) {
                float dx = x1 - x2;
                float dy = y1 - y2;
                return toDp((float) Math.sqrt(dx * dx + dy * dy));
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // performClick is called for each event, so the view's own click handling runs as
                // well.
                v.performClick();
                // Every event reaches the zoom detector before the tap check, so pinches work
                // wherever the tap logic decides.
                zoomDetector.onTouchEvent(event);

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = event.getX();
                    downY = event.getY();
                    downTime = System.currentTimeMillis();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A tap is shorter than 1000 ms and moves less than 15 dp between down and up;
                    // a pinch or drag fails one of these.
                    long diffTime = System.currentTimeMillis() - downTime;

                    if (diffTime < 1000 && moveDistanceDp(event.getX(), event.getY(), downX, downY) < 15) {
                        // switchCameraButton's visibility stands for the whole button set, so one
                        // tap hides all eight and the next shows all eight.
                        if (switchCameraButton.getVisibility() == View.VISIBLE) {

                            switchCameraButton.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    super.onAnimationEnd(animator);
                                    switchCameraButton.setVisibility(View.GONE);
                                    switchCameraButton.clearAnimation();
                                }
                            });

                            flashButton.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    super.onAnimationEnd(animator);
                                    flashButton.setVisibility(View.GONE);
                                    flashButton.clearAnimation();
                                }
                            });

                            loudspeakerButton.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    super.onAnimationEnd(animator);
                                    loudspeakerButton.setVisibility(View.GONE);
                                    loudspeakerButton.clearAnimation();
                                }
                            });

                            cropButton.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    super.onAnimationEnd(animator);
                                    cropButton.setVisibility(View.GONE);
                                    cropButton.clearAnimation();
                                }
                            });

                            statsButton.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    super.onAnimationEnd(animator);
                                    statsButton.setVisibility(View.GONE);
                                    statsButton.clearAnimation();
                                }
                            });

                            microphoneButton.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    super.onAnimationEnd(animator);
                                    microphoneButton.setVisibility(View.GONE);
                                    microphoneButton.clearAnimation();
                                }
                            });

                            addCameraButton.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    super.onAnimationEnd(animator);
                                    addCameraButton.setVisibility(View.GONE);
                                    addCameraButton.clearAnimation();
                                }
                            });


                            recordButton.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    super.onAnimationEnd(animator);
                                    recordButton.setVisibility(View.GONE);
                                    recordButton.clearAnimation();
                                }
                            });
                        } else {

                            // Before fading in, the buttons are set fully transparent and visible,
                            // and then each is animated to 0.7 alpha.
                            switchCameraButton.setAlpha(0f);
                            flashButton.setAlpha(0f);
                            loudspeakerButton.setAlpha(0f);
                            microphoneButton.setAlpha(0f);
                            cropButton.setAlpha(0f);
                            addCameraButton.setAlpha(0f);
                            statsButton.setAlpha(0f);
                            recordButton.setAlpha(0f);

                            switchCameraButton.setVisibility(View.VISIBLE);
                            flashButton.setVisibility(View.VISIBLE);
                            loudspeakerButton.setVisibility(View.VISIBLE);
                            microphoneButton.setVisibility(View.VISIBLE);
                            cropButton.setVisibility(View.VISIBLE);
                            addCameraButton.setVisibility(View.VISIBLE);
                            statsButton.setVisibility(View.VISIBLE);
                            recordButton.setVisibility(View.VISIBLE);

                            switchCameraButton.animate().alpha(0.7f).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    super.onAnimationEnd(animator);
                                    switchCameraButton.clearAnimation();
                                }
                            });

                            flashButton.animate().alpha(0.7f).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    super.onAnimationEnd(animator);
                                    flashButton.clearAnimation();
                                }
                            });

                            loudspeakerButton.animate().alpha(0.7f).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    super.onAnimationEnd(animator);
                                    loudspeakerButton.clearAnimation();
                                }
                            });

                            microphoneButton.animate().alpha(0.7f).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    super.onAnimationEnd(animator);
                                    microphoneButton.clearAnimation();
                                }
                            });

                            cropButton.animate().alpha(0.7f).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    super.onAnimationEnd(animator);
                                    cropButton.clearAnimation();
                                }
                            });

                            addCameraButton.animate().alpha(0.7f).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    super.onAnimationEnd(animator);
                                    addCameraButton.clearAnimation();
                                }
                            });

                            statsButton.animate().alpha(0.7f).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    super.onAnimationEnd(animator);
                                    statsButton.clearAnimation();
                                }
                            });

                            recordButton.animate().alpha(0.7f).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    super.onAnimationEnd(animator);
                                    recordButton.clearAnimation();
                                }
                            });
                        }
                    }
                }

                // Returning true consumes the whole gesture, so the detector gets every move and
                // up event.
                return true;
            }
        });

        // The main camera gets its proxy here, after any camera added earlier through the same
        // map.
        if (selectedCameras.get(cameraId) == null) {
            selectedCameras.put(cameraId, new RendererProxy());
        }
        percentLayout.setPercentages(0, 0, 100, 100);

        // All four renderers share the connection's EGL context and must be initialized before a
        // proxy targets them; onDestroy releases them.
        renderer1.init(connection.getEglContext(), null);
        // The scaling type follows the restored crop state, fill when on and fit when off.
        renderer1.setScalingType(cropState ? SCALE_ASPECT_FILL : SCALE_ASPECT_FIT);
        renderer1.setEnableHardwareScaler(true);

        renderer2.init(connection.getEglContext(), null);
        renderer2.setScalingType(cropState ? SCALE_ASPECT_FILL : SCALE_ASPECT_FIT);
        renderer2.setEnableHardwareScaler(true);

        renderer3.init(connection.getEglContext(), null);
        renderer3.setScalingType(cropState ? SCALE_ASPECT_FILL : SCALE_ASPECT_FIT);
        renderer3.setEnableHardwareScaler(true);

        renderer4.init(connection.getEglContext(), null);
        renderer4.setScalingType(cropState ? SCALE_ASPECT_FILL : SCALE_ASPECT_FIT);
        renderer4.setEnableHardwareScaler(true);

        // The main camera always renders on renderer1.
        selectedCameras.get(cameraId).setTarget(renderer1);

        // Restores extra cameras saved as "id1", "id2" and onward, stopping at the first missing
        // key; the main camera's id is skipped because it already owns renderer1.
        if(savedInstanceState != null) {
            int savedNumber = 1;
            String savedId;
            do {
                savedId = savedInstanceState.getString("id"+savedNumber++);
                if (savedId != null && !savedId.equals(cameraId)) {
                    selectedCameras.put(savedId, new RendererProxy());
                    // Slots are given in the same order as the multiview dialog: renderer2, then
                    // renderer3 together with the second row, then renderer4. Since the map order
                    // is not fixed, cameras may land in different slots than before the save.
                    if (renderer2.getVisibility() == View.GONE) {
                        selectedCameras.get(savedId).setTarget(renderer2);
                        renderer2.setVisibility(View.VISIBLE);
                    } else if (renderer3.getVisibility() == View.GONE) {
                        selectedCameras.get(savedId).setTarget(renderer3);
                        if(secondRow != null)
                        {
                            renderer4.setVisibility(View.VISIBLE);
                            secondRow.setVisibility(View.VISIBLE);
                        }
                        renderer3.setVisibility(View.VISIBLE);
                    } else if(renderer4.getVisibility() == View.GONE) {
                        selectedCameras.get(savedId).setTarget(renderer4);
                        renderer4.setVisibility(View.VISIBLE);
                    } else if(secondRow != null)
                    {
                        selectedCameras.get(savedId).setTarget(renderer4);
                    }
                }
            } while(savedId != null);
        }

        // Puts audio in communication mode on the speakerphone for the call; onDestroy restores
        // the previous route.
        audioRouteReceiver.setCommunicationMode();
        audioRouteReceiver.enableSpeakerphone();

        // Polls WebRTC stats for the main camera, updates the labels, buffering and wifi warning,
        // and reposts itself one second after each result.
        statsUpdater = new Runnable() {
            private void showStatsValues(String frameWidth, String frameHeight, String fps,
                                         String packetLoss, String delay,
                                         String bitrate) {
                MonitorFragment.this.showStats(frameWidth, frameHeight, fps, packetLoss, delay, bitrate);
            }

            // Reads the stats reports for the main camera's received video, derives bitrate and
            // packet loss, and updates the UI only when a complete sample was found.
            private void processReports(Runnable next, @NonNull StatsReport[] reports) {
                String frameWidth = null;
                String frameHeight = null;
                String fps = null;
                String packetLoss = null;
                String delay = null;
                String bitrate = null;
                boolean allRequiredDataProvided = false;
                int packetLossValue = 0;

                for (StatsReport report : reports) {
                    // Only incoming SSRC reports are used, and of those only tracks whose id
                    // contains the marker below; if several match, the last one's values win.
                    if (report.type.equals("ssrc") && report.id.contains("ssrc")
                            && report.id.contains("recv")) {
                        Map<String, String> values = reportToMap(report);
                        if(values.get("googTrackId").contains("VISIONv0")) {
                            frameWidth = values.get("googFrameWidthReceived");
                            frameHeight = values.get("googFrameHeightReceived");
                            fps = values.get("googFrameRateOutput");
                            delay = values.get("googCurrentDelayMs");

                            long now = System.currentTimeMillis();
                            long bytesReceived = Long.parseLong(values.get("bytesReceived"));

                            // The bitrate is measured against the stored baseline; the first
                            // matching tick only stores a baseline, so no stats are shown for it.
                            if (lastStatsTime >= 0) {
                                long timeDiffMs = now - lastStatsTime;
                                // A window of 1000 ms or less leaves bitrate null and keeps the
                                // old baseline, so that tick shows nothing and the next tick uses
                                // a longer window.
                                if (timeDiffMs > 1000) {
                                    long lastTransmittedBits = bytesReceived - lastBytesReceived;
                                    // Bits per millisecond equals kilobits per second. Example:
                                    // 250000 bytes over 2000 ms gives 2000000 / 2000 = 1000.
                                    bitrate = Long.toString(lastTransmittedBits * 8 / timeDiffMs);

                                    lastBytesReceived = bytesReceived;
                                    lastStatsTime = now;
                                }
                            } else {
                                lastBytesReceived = bytesReceived;
                                lastStatsTime = now;
                            }

                            String packetsReceived = values.get("packetsReceived");
                            String packetsLost = values.get("packetsLost");
                            int packetsReceivedNumber = Integer.parseInt(packetsReceived);
                            int packetsLostNumber = Integer.parseInt(packetsLost);
                            // Loss is lost / (received + lost) in whole percent, by integer
                            // division. Example: 90 received and 10 lost give 10; 97 and 3 give 3.
                            int sum = packetsReceivedNumber + packetsLostNumber;

                            if (sum > 0) {
                                packetLossValue = (100 * packetsLostNumber) / sum;
                            } else if (packetsLostNumber > 0) {
                                packetLossValue = 100;
                            }

                            packetLoss = Integer.toString(packetLossValue);
                            allRequiredDataProvided = true;
                        }
                    }
                }

                // The UI is updated only when a matching report was found and a bitrate could be
                // computed this tick.
                if (allRequiredDataProvided && bitrate != null) {
                    try {
                        // The first tick with a positive frame size cancels the buffering timer
                        // and fades out the spinner and status label; timer becomes null, so later
                        // ticks skip this.
                        if (timer != null && getActivity() != null
                                && Integer.parseInt(frameWidth) > 0 && Integer.parseInt(frameHeight) > 0) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (timer != null) {
                                        timer.cancel();
                                    }
                                    timer = null;

                                    buffering.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animator) {
                                            super.onAnimationEnd(animator);
                                            buffering.clearAnimation();
                                            buffering.setVisibility(View.GONE);
                                        }
                                    });
                                    statusLabel.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animator) {
                                            super.onAnimationEnd(animator);
                                            statusLabel.clearAnimation();
                                            statusLabel.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            });
                        }
                        // Loss of 10% or more shows the wifi warning and 5% or less hides it;
                        // values from 6 to 9 leave it as it is, so it does not flicker near one
                        // limit.
                        if (packetLossValue >= 10) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // If the warning is already shown, it is not faded in
                                        // again.
                                        if (wifiBar.isShown()) {
                                            return;
                                        }

                                        wifiBar.setAlpha(0f);
                                        wifiBar.setVisibility(View.VISIBLE);
                                        wifiBar.animate().alpha(0.7f).setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animator) {
                                                super.onAnimationEnd(animator);
                                                wifiBar.clearAnimation();
                                            }
                                        });
                                    }
                                });
                            }
                        } else if (packetLossValue <= 5) {
                            // The shown check is repeated inside the posted runnable because the
                            // state may change before it runs.
                            if (getActivity() != null && wifiBar.isShown()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!wifiBar.isShown()) {

                                            return;
                                        }

                                        wifiBar.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animator) {
                                                super.onAnimationEnd(animator);
                                                wifiBar.clearAnimation();
                                                wifiBar.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    } catch (NullPointerException ex) {
                        // ignore exception
                    }

                    if (getActivity() != null) {
                        // Final copies are needed because the lambda can only capture effectively
                        // final locals, and these were reassigned above.
                        final String frameWidth2 = frameWidth;
                        final String frameHeight2 = frameHeight;
                        final String fps2 = fps;
                        final String packetLoss2 = packetLoss;
                        final String delay2 = delay;
                        final String bitrate2 = bitrate;
                        getActivity().runOnUiThread(() -> {
                            showStatsValues(frameWidth2, frameHeight2, fps2, packetLoss2, delay2, bitrate2);
                        });
                    }
                }

                // The next poll is always scheduled, even when this tick showed nothing, so
                // polling continues until onPause removes the callback.
                renderer1.postDelayed(next, 1000);
            }

            @Override
            public void run() {
                if (connection == null)
                    return;
                // The stats callback gets this runnable as next, so processReports can repost the
                // same poll.
                connection.getStats(cameraId, (StatsReport[] reports) -> processReports(this, reports));
            }
        };

        // Shows the stats table again if it was visible when state was saved; the button's
        // selected state was restored earlier from STATS_SELECTED.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATS_STATE)) {
            boolean wasVisible = savedInstanceState.getBoolean(STATS_STATE);
            if (wasVisible) {
                statTable.setVisibility(View.VISIBLE);
                statTable.invalidate();
            }
        }
        return view;
    }

    /**
     * Tears down audio, the timer, renderers and, unless the activity is only being recreated, the
     * peer connections, and may offer the rating dialog.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy");

        // Restores the audio route changed in onCreateView.
        audioRouteReceiver.restore();

        ((MainActivity) getActivity()).setDetailVisible(false);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        ((MainActivityCallbacks) getActivity()).setDrawerEnabled(true);

        // Proxy targets are cleared before the renderers are released, so any frame arriving later
        // is dropped by the proxy instead of reaching a released renderer.
        for (String id : selectedCameras.keySet()) {
            connection.detachVideoRenderer(id);
            selectedCameras.get(id).setTarget(null);
        }

        renderer1.release();
        renderer2.release();
        renderer3.release();
        renderer4.release();

        // On a configuration change the connections stay up for the new fragment, and only the
        // local map is cleared.
        if (!getActivity().isChangingConfigurations()) {
            connection.setBitrateLimit(0);
            connection.setMicrophoneEnabled(false);

            for (String id : selectedCameras.keySet()) {
                connection.disconnectPeer(id);
            }
            // disconnectAll runs on a new thread after the peers above were disconnected on this
            // one.
            new Thread(() -> disconnectAll()).start();

            //show rating dialog if not already shown & app has been installed for at least 3 days
            if (!prefs.getBoolean("review_displayed", false) && prefs.contains("install_time") &&
                    System.currentTimeMillis() - prefs.getLong("install_time", System.currentTimeMillis())
                            > (259200 * 1000 /*3 days = 259200 seconds -> milliseconds*/)) {
                // The dialog is offered only when the licensed camera count is below 2; 259200 *
                // 1000 is 259200000 ms, which fits in an int.
                int count = ((MainActivity) getActivity()).getLicensedCameraCount();

                if (count < 2) {
                    DialogFragment dialog = RateUsDialogFragment.newInstance(count);
                    dialog.setCancelable(false);
                    dialog.show(getFragmentManager(), "RateUsDialogFragment");
                }
            }
        } else {
            // The new instance rebuilds this map from savedInstanceState.
            selectedCameras.clear();
        }

        statTable.setVisibility(View.INVISIBLE);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Once the activity state is saved, the action bar is left hidden.
        if (((MainActivity) getActivity()).isStateSaved()) {
            return;
        }

        ((MainActivity) getActivity()).getSupportActionBar().show();
    }

    /**
     * Stops the stats poll and covers the video; streams are paused and the microphone turned off
     * only when the pause is not part of a configuration change.
     */
    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, "onPause");
        renderer1.removeCallbacks(statsUpdater);

        // The shutter covers the last frame while paused; onResume fades it away.
        shutter.setVisibility(View.VISIBLE);
        if (!getActivity().isChangingConfigurations()) {
            for (String id : selectedCameras.keySet()) {
                streams.setStreamPlaying(id, false);
            }
            connection.setMicrophoneEnabled(false);
        }
    }

    /**
     * After the audio permission is granted, selects the microphone button and reconnects the main
     * camera with the microphone on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RECORD_AUDIO:
                // An empty result array means the request was interrupted, so nothing changes.
                if (grantResults.length < 1) {
                    return;
                }

                // Every requested permission must be granted; any denial leaves the microphone
                // off.
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }

                microphoneButton.setSelected(true);

                // The main peer is torn down and connected again before the microphone is enabled
                // on it.
                connection.disconnectPeer(cameraId);
                connection.connect(cameraId, false, null);
                connection.setMicrophoneEnabled(true);

                break;
        }
    }

    /**
     * Restarts the stats poll, reconnects each selected camera and reapplies the microphone and
     * speaker from the button states.
     */
    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");

        if (renderer1 != null) {
            renderer1.postDelayed(statsUpdater, 1000);
        }

        // Each camera is marked active, connected if needed, then marked playing, undoing the
        // pause done in onPause.
        for (String id : selectedCameras.keySet()) {
            streams.setStreamActive(id, true);
            connectCamera(id);
            streams.setStreamPlaying(id, true);
        }

        connection.setMicrophoneEnabled(microphoneButton.isSelected());
        connection.setSpeaker(cameraId, loudspeakerButton.isSelected());

        // Fades the shutter out over one second and removes it when the fade ends.
        shutter.animate().alpha(0f).setDuration(1000).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                shutter.setVisibility(View.GONE);
                statTable.clearAnimation();
            }
        });
    }

    /**
     * Saves button states, flash mode, facing and the ids of all selected cameras as "id1", "id2"
     * and onward, which onCreateView reads until a key is missing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // From here until onStart, closeFragment will not pop the back stack.
        savingState = true;
        if (statTable != null) {
            outState.putBoolean(STATS_STATE, statTable.getVisibility() == View.VISIBLE);
        }
        outState.putBoolean(CROP_STATE, cropButton.isSelected());
        outState.putBoolean(STATS_SELECTED, statsButton.isSelected());
        outState.putBoolean(RECORD_SELECTED, recordButton.isSelected());
        outState.putString(FLASH_MODE, flashMode);
        outState.putString(CAMERA_FACING, cameraFacing);
        // Numbering starts at 1 to match the restore loop, which starts reading at "id1".
        int camCount = 1;
        for (String id : selectedCameras.keySet()) {
            outState.putString("id"+camCount++, id);
        }
    }

    /**
     * Clears the saved-state guard, marks the detail view visible in the host and sends a
     * screen-view hit.
     */
    @Override
    public void onStart() {
        super.onStart();

        Log.d(TAG, "onStart");
        // The state saved when the app went to the background no longer blocks closeFragment.
        savingState = false;

        ((MonitorHost) getActivity()).setDetailVisible(true);

        // The screen name is set before the screen-view hit is built, so the hit carries TAG.
        Tracker t = ((PelvotoApplication) getActivity().getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * The hosting activity must implement this because onStart casts getActivity to it.
     */
    public interface MonitorHost {
        void setDetailVisible(boolean visible);
    }

    /**
     * Forwards each frame to a renderer that can be swapped at any time; frames that arrive with
     * no target are released right away.
     */
    private static class RendererProxy implements VideoRenderer.Callbacks {
        private VideoRenderer.Callbacks target;

        /**
         * All three methods are synchronized, so a target change and a frame delivery never
         * overlap.
         */
        synchronized void setTarget(VideoRenderer.Callbacks target) {
            this.target = target;
        }

        @Override
        synchronized public void renderFrame(VideoRenderer.I420Frame frame) {
            // renderFrameDone hands the dropped frame back to WebRTC so it is not held.
            if (target == null) {
                Log.d(TAG, "Dropping frame in proxy because target is null.");
                VideoRenderer.renderFrameDone(frame);
                return;
            }

            target.renderFrame(frame);
        }

        synchronized VideoRenderer.Callbacks getTarget() {
            return target;
        }
    }

    /**
     * Reconnects only the main camera; other selected cameras are reconnected in onResume.
     */
    public void reconnect() {
        connectCamera(cameraId);
    }

    /**
     * Turns pinch gestures into a zoomScale, a clamped focus box on screen and, at the end of the
     * pinch, a zoom setting sent to the main camera.
     */
    private class ZoomGestureListener extends SimpleOnScaleGestureListener {

        /**
         * Returns the view's horizontal center when crop is off, which fixes the box in place;
         * otherwise clamps x into renderer1 minus the box half-size. Example: left 0, width 1080
         * and offset 243 allow x from 243 to 837.
         */
        private float clampFocusX(float x) {
            float leftX = renderer1.getX();
            // These clamps also store videoWidth, videoHeight and indicatorOffset, which
            // sendCameraSettings reads.
            videoWidth = renderer1.getWidth();

            float centerX = getView().getWidth() / 2.0f;
            float centerY = getView().getHeight() / 2.0f;
            if (!cropEnabled) {
                return centerX;
            }

            float minExtent = Math.min(centerX, centerY);
            float minSize = minExtent / 4;
            // minSize is a quarter of minExtent, so the half-size runs from 0.45 of minExtent at
            // zoomScale 1 to 0.2 at 11. Example: minExtent 540 gives 243 at no zoom and 108 at
            // full zoom, so the box shrinks as zoom grows.
            indicatorOffset = minSize + (minExtent - 3 * minSize) * (10 - zoomScale - 1) / 10;
            // Keeps the focus point at least indicatorOffset inside the left and right edges of
            // renderer1, so the whole box stays on the video.
            return x < leftX + indicatorOffset ? leftX + indicatorOffset : (x > videoWidth + leftX - indicatorOffset ? leftX + videoWidth - indicatorOffset : x);
        }

        /**
         * Same clamp as clampFocusX for the vertical axis, but it measures renderer1's top from
         * its on-screen location.
         */
        private float clampFocusY(float y) {
            int[] location = new int[2];
            renderer1.getLocationOnScreen(location);
            float topY = location[1];
            videoHeight = renderer1.getHeight();

            float centerX = getView().getWidth() / 2.0f;
            float centerY = getView().getHeight() / 2.0f;
            if (!cropEnabled) {
                return centerY;
            }

            float minExtent = Math.min(centerX, centerY);
            float minSize = minExtent / 4;
            indicatorOffset = minSize + (minExtent - 3 * minSize) * (10 - zoomScale - 1) / 10;
            return y < topY + indicatorOffset ? topY + indicatorOffset : (y > videoHeight + topY - indicatorOffset ? topY + videoHeight - indicatorOffset : y);
        }

        /**
         * Recomputes the box half-size, writes the zoom factor with one decimal and places the
         * label just above the box's top-left corner.
         */
        private void updateZoomLabel() {
            float minExtent = Math.min(getView().getWidth() / 2.0f, getView().getHeight() / 2.0f);
            float minSize = minExtent / 4;
            indicatorOffset = minSize + (minExtent - 3 * minSize) * (10 - zoomScale - 1) / 10;
            // Maps zoomScale 1 to 11 onto percent 100 to zoomLimit. Example: zoomLimit 400 at
            // zoomScale 6 gives 100 + 300 * 0.5 = 250.
            int zoomPercent = 100 + (int) ((zoomLimit - 100) * (zoomScale - 1) / 10);
            // 250 prints as "x2.5": 250 / 100 gives 2 and 250 % 100 / 10 gives 5.
            zoomLabel.setText("x" + (zoomPercent / 100) + '.' + (zoomPercent % 100 / 10));
            zoomLabel.setX(focusX - indicatorOffset);
            zoomLabel.setY(focusY - indicatorOffset - zoomLabel.getHeight());
        }

        /**
         * zoomScale changes on every pinch step, even without zoom support, but the box and label
         * update only when zoom is supported.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            zoomScale *= detector.getScaleFactor();
            // The product of the scale factors is clamped to 1 to 11. Example: 1.0 after pinch
            // factors 1.5 and 2.0 becomes 3.0.
            zoomScale = Math.max(1.0f, Math.min(zoomScale, 11.0f));

            if (zoomSupported) {
                focusX = detector.getFocusX();
                focusY = detector.getFocusY();
                // Clamping needs renderer1's size and position; without it the raw focus point is
                // used.
                if (renderer1 != null) {
                    focusX = clampFocusX(focusX);
                    focusY = clampFocusY(focusY);
                }
                rectangleDrawable.setFocus(focusX, focusY);

                updateZoomLabel();

                rectangle.invalidate();
            }

            return true;
        }

        /**
         * Shows the focus box and label at the start of a pinch and records a zoom event.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (zoomSupported) {
                focusX = detector.getFocusX();
                focusY = detector.getFocusY();
                if (renderer1 != null) {
                    focusX = clampFocusX(focusX);
                    focusY = clampFocusY(focusY);
                }
                rectangleDrawable.setFocus(focusX, focusY);

                updateZoomLabel();
                // The box is brought in front of the video so the renderer surfaces do not cover
                // it.
                rectangle.bringToFront();
                rectangle.setVisibility(View.VISIBLE);
                zoomLabel.setVisibility(View.VISIBLE);
                rectangle.invalidate();

                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(TAG)
                        .setAction("Zoom")
                        .build());
            }

            return true;
        }

        /**
         * Hides the box and label and converts the final zoomScale back to a camera zoom step
         * before sending settings for the main camera.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (zoomSupported) {
                rectangle.setVisibility(View.INVISIBLE);
                zoomLabel.setVisibility(View.INVISIBLE);

                // The inverse of the onCreate mapping, capped at maxZoom. Example: zoomScale 6
                // with maxZoom 50 gives (5 * 50 / 10) = 25.
                zoom = Math.min((int) ((zoomScale - 1) * maxZoom / 10), maxZoom);
                sendCameraSettings(cameraId);
            }
        }
    }

    /**
     * White two-pixel outline square centered on the last focus point, sized from zoomScale the
     * same way as indicatorOffset.
     */
    private class RectangleDrawable extends Drawable {
        private final Paint paint;
        private float focusX;
        private float focusY;

        RectangleDrawable() {
            paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.0f);
        }

        void setFocus(float x, float y) {
            focusX = x;
            focusY = y;
        }

        /**
         * The size comes from the drawable's own bounds, not the fragment view, so it matches
         * indicatorOffset only when the image view has the same size as the fragment view.
         */
        @Override
        public void draw(Canvas canvas) {
            float minExtent = Math.min(getBounds().width() / 2.0f, getBounds().height() / 2.0f);
            float minSize = minExtent / 4;
            float size = minSize + (minExtent - 3 * minSize) * (10 - zoomScale - 1) / 10;
            canvas.drawRect(focusX - size, focusY - size, focusX + size, focusY + size, paint);
        }

        /**
         * Alpha and color filter requests are ignored, so the paint stays opaque white.
         */
        @Override
        public void setAlpha(int alpha) {
            // ignore
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            // ignore
        }

        @Override
        public int getOpacity() {
            // TRANSLUCENT tells the view system that the area outside the outline is see-through.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
