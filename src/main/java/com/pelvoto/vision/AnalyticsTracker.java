/*
 * Adapts a list of Camera objects to list-view rows. Each row gets a portrait or landscape layout,
 * keeps its subviews in a ViewHolder stored as the row's tag, and is refilled on every getView
 * call. Thumbnails, last frame time, favourite state and orientation come from a CameraListener
 * keyed by the camera's image key. The settings and share buttons pass the clicked camera's fields
 * back to that listener. The list is shared with the ArrayAdapter superclass, so add, remove and
 * sort change what getView and the click handlers read by index. Rows bound before setListener use
 * the landscape layout and show no thumbnail.
 */
package com.pelvoto.vision;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.Comparator;

import androidx.core.graphics.drawable.DrawableCompat;

public class AnalyticsTracker extends ArrayAdapter<Camera> {

    /**
     * Used only to get the layout inflater in getView.
     */
    private final Context context;
    /**
     * The same list handed to the superclass. getView, the click handlers and hasCloudCamera index
     * or iterate it directly.
     */
    private final ArrayList<Camera> cameras;
    /**
     * Null until setListener is called. Every use checks for null; without a listener, rows skip
     * the thumbnail and the favourite styling and keep the buffering indicator visible.
     */
    private CameraListener listener;
    /**
     * Read only by isEmpty. It is false by default, so the adapter does not report itself empty
     * until setHideWhenEmpty(true) is called.
     */
    private boolean hideWhenEmpty = false;

    public AnalyticsTracker(Context context, ArrayList<Camera> cameras) {

        super(context, R.layout.rowlayout_cameralist, R.id.cameralist_label, cameras);
        this.context = context;
        this.cameras = cameras;

    }

    /**
     * Callbacks the host supplies. The first four are queried during getView with a camera's image
     * key; the last two are fired by the row buttons.
     */
    public interface CameraListener {

        /**
         * Called only for cameras with a non-null image key, after getView has cleared the target.
         * The implementation fills the given row's image view itself; getView does not wait for
         * it.
         */
        void loadThumbnail(String imageKey, ImageView target);

        /**
         * The result is compared with System.currentTimeMillis(), so it is a millisecond time on
         * that clock. A frame older than 11 minutes leaves the buffering indicator shown.
         */
        long getLastFrameTime(String imageKey);

        /**
         * True makes the settings button fully opaque and tinted white. False leaves it at 0.53
         * alpha, tinted black.
         */
        boolean isFavorite(String imageKey);

        /**
         * Decides which row layout is inflated and whether a recycled row can be reused. If the
         * answer for a camera changes, the next bind inflates a fresh row.
         */
        boolean isPortraitLayout(String imageKey);

        /**
         * Receives the camera's values as read at click time, in the order onSettingsClicked
         * gathers them.
         */
        void onSettingsRequested(String cameraId, String cameraName,
                                 boolean active,
                                 int videoMotionSensitivity,
                                 int audioSensitivity,
                                 boolean motionZoneEnabled,
                                 long storageAvailable,
                                 long storageCapacity,
                                 boolean charging,
                                 int batteryLevel,
                                 int batteryTemperature,
                                 String version,
                                 long startTime,
                                 boolean proximityEnabled,
                                 boolean faceDetectionEnabled,
                                 boolean lowLightDetectionEnabled,
                                 String flash,
                                 String focus,
                                 boolean overheatSuspended,
                                 int recordingLength,
                                 int recordingBitrate,
                                 boolean labelEnabled,
                                 boolean timestampEnabled,
                                 boolean googleDriveEnabled,
                                 String sensorName,
                                 String sensorAddress,
                                 int sensorBattery,
                                 int sensorRssi);

        /**
         * Fired only from the share button, which getView hides for cameras shared with the
         * current user.
         */
        void onShareRequested(String cameraId, String cameraName);

    }

    /**
     * The row position comes from the button's tag, which getView sets on each bind. The camera at
     * that index of the current list is read field by field and passed to the listener; with no
     * listener, only the log line runs.
     */
    private void onSettingsClicked(View view) {

        // The tag is the Integer position that getView stored for this row's latest bind.
        int pos = (Integer) view.getTag();
        Log.d("CameraArrayAdapter", "settings button clicked" + cameras.get(pos).getCameraName());

        Camera camera = cameras.get(pos);

        String cameraId = camera.getCameraId();
        boolean active = camera.isActive();
        int videoMotionSensitivity = camera.getMotionSensitivity();
        int audioSensitivity = camera.getAudioSensitivity();
        boolean motionZoneEnabled = camera.isMotionZoneEnabled();
        String cameraName = camera.getCameraName();
        long storageAvailable = camera.getStorageAvailable();
        long storageCapacity = camera.getStorageCapacity();
        boolean charging = camera.isCharging();
        int batteryLevel = camera.getBatteryLevel();
        int batteryTemperature = camera.getBatteryTemperature();
        String version = camera.getVersion();
        long startTime = camera.getStartTime();
        boolean proximityEnabled = camera.isProximityEnabled();
        boolean faceDetectionEnabled = camera.isFaceDetectionEnabled();
        boolean lowLightDetectionEnabled = camera.isLowLightDetectionEnabled();
        String flash = camera.getFlash();
        String focus = camera.getFocus();
        boolean overheatSuspended = camera.isOverheatSuspended();
        int recordingLength = camera.getRecordingLength();
        int recordingBitrate = camera.getRecordingBitrate();
        boolean labelEnabled = camera.isLabelEnabled();
        boolean timestampEnabled = camera.isTimestampEnabled();
        boolean googleDriveEnabled = camera.isGoogleDriveEnabled();
        String sensorName = camera.getSensorName();
        String sensorAddress = camera.getSensorAddress();
        int sensorBattery = camera.getSensorBattery();
        int sensorRssi = camera.getSensorRssi();

        // Nothing is sent when no listener is set, and the values read above are discarded.
        if (listener != null) {
            listener.onSettingsRequested(
                    cameraId,
                    cameraName, active,
                    videoMotionSensitivity,
                    audioSensitivity,
                    motionZoneEnabled,
                    storageAvailable,
                    storageCapacity,
                    charging,
                    batteryLevel,
                    batteryTemperature,
                    version,
                    startTime,
                    proximityEnabled,
                    faceDetectionEnabled,
                    lowLightDetectionEnabled,
                    flash,
                    focus,
                    overheatSuspended,
                    recordingLength,
                    recordingBitrate,
                    labelEnabled,
                    timestampEnabled,
                    googleDriveEnabled,
                    sensorName,
                    sensorAddress,
                    sensorBattery,
                    sensorRssi);
        }

    }

    /**
     * Same position lookup as onSettingsClicked, but only the id and the name are passed on.
     */
    private void onShareClicked(View view) {

        int pos = (Integer) view.getTag();
        Log.d("CameraArrayAdapter", "share button clicked" + cameras.get(pos).getCameraName());

        Camera camera = cameras.get(pos);

        String cameraId = camera.getCameraId();
        String cameraName = camera.getCameraName();

        if (listener != null) {
            listener.onShareRequested(cameraId, cameraName);
        }

    }

    /**
     * Additional item to list view
     */
    @Override
    public void add(Camera camera) {
        Log.d("CameraArrayAdapter", "add");
        super.add(camera);
        // Refreshes attached views once the superclass has put the camera into the shared list.
        notifyDataSetChanged();
    }

    /**
     * Returns true at the first camera with Google Drive enabled. An empty list gives false.
     */
    public boolean hasCloudCamera() {
        for (Camera camera : cameras) {
            if (camera.isGoogleDriveEnabled()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A row previously returned by this adapter that the list view offers for reuse, or null.
        View rowView = convertView;

        // Recycle existing view if passed as parameter
        // This will save memory and time on Android
        boolean portrait;

        if (rowView != null) {

            // Every row this adapter inflates gets its ViewHolder as its tag when it is created.
            ViewHolder viewHolder = (ViewHolder) rowView.getTag();

            // Discard the recycled view when its orientation no longer matches the camera's image.
            // Without an image key or a listener the camera takes the landscape layout.
            boolean currentPortrait = cameras.get(position).getImageKey() != null && listener != null
                    && listener.isPortraitLayout(cameras.get(position).getImageKey());

            // Example: a row inflated as portrait (holder.portrait true), offered for a camera
            // whose listener now answers false, is dropped here so a landscape row is inflated
            // below.
            if (currentPortrait != viewHolder.portrait) {
                // Stops any battery fade on the discarded row before it is abandoned.
                viewHolder.batteryIcon.clearAnimation();
                rowView = null;
            }
        }

        if (rowView == null) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // If the service is unavailable, getView returns null instead of a row.
            if (inflater == null) {
                return null;
            }

            // Portrait needs an image key, a listener and a true isPortraitLayout. Every other
            // case takes the landscape layout, the same rule the recycle check above applies.
            if (cameras.get(position).getImageKey() != null) {

                if (listener != null) {

                    if (listener.isPortraitLayout(cameras.get(position).getImageKey())) {
                        rowView = inflater.inflate(R.layout.rowlayout_cameralist, parent, false);
                        portrait = true;
                    } else {
                        rowView = inflater.inflate(R.layout.rowlayout_cameralist_landscape, parent, false);
                        portrait = false;
                    }

                } else {
                    rowView = inflater.inflate(R.layout.rowlayout_cameralist_landscape, parent, false);
                    portrait = false;
                }

            } else {
                rowView = inflater.inflate(R.layout.rowlayout_cameralist_landscape, parent, false);
                portrait = false;
            }


            // Cache rowView subviews in a ViewHolder and store it inside rowView for future use we
            // could call  findViewById() on each row which is less efficient
            ViewHolder viewHolder = new ViewHolder();
            // Recorded so a later getView can tell whether this row fits the camera it is asked to
            // show.
            viewHolder.portrait = portrait;
            viewHolder.label = rowView.findViewById(R.id.cameralist_label);
            viewHolder.temperature = rowView.findViewById(R.id.cameralist_temperature);
            viewHolder.humidity = rowView.findViewById(R.id.cameralist_relativehumidity);
            viewHolder.temperatureIcon = rowView.findViewById(R.id.cameralist_temperature_icon);
            viewHolder.humidityIcon = rowView.findViewById(R.id.cameralist_relativehumidity_icon);
            viewHolder.image = rowView.findViewById(R.id.cameralist_image);
            viewHolder.settingsButton = rowView.findViewById(R.id.cameralist_setting);
            viewHolder.batteryIcon = rowView.findViewById(R.id.cameralist_battery_icon);
            viewHolder.buffering = rowView.findViewById(R.id.cameralist_buffering);
            viewHolder.warning = rowView.findViewById(R.id.cameralist_warning);
            viewHolder.shareButton = rowView.findViewById(R.id.cameralist_share);
            viewHolder.cloudIcon = rowView.findViewById(R.id.cameralist_cloud_icon);
            // Focusable buttons inside a list row stop the row from receiving item clicks, so both
            // buttons are made non-focusable.
            viewHolder.settingsButton.setFocusable(false);
            viewHolder.shareButton.setFocusable(false);

            // Dim icons
            viewHolder.temperatureIcon.setAlpha(0.53f);
            viewHolder.humidityIcon.setAlpha(0.53f);
            viewHolder.batteryIcon.setAlpha(0.53f);
            viewHolder.shareButton.setAlpha(0.53f);
            viewHolder.cloudIcon.setAlpha(0.53f);

            // Click listeners are attached once per inflated row. They find their camera through
            // the position tag refreshed on every bind, so a recycled row reports its current
            // camera.
            viewHolder.settingsButton.setOnClickListener(this::onSettingsClicked);

            viewHolder.shareButton.setOnClickListener(this::onShareClicked);

            rowView.setTag(viewHolder);
        }

        // Fill interface with data
        ViewHolder holder = (ViewHolder) rowView.getTag();

        // Reset on every bind because recycled rows keep their listeners but now show another
        // position.
        holder.settingsButton.setTag(position);
        holder.shareButton.setTag(position);

        holder.label.setText(cameras.get(position).getCameraName());

        int batteryLevel = cameras.get(position).getBatteryLevel();

        // Share is hidden for cameras shared with me and shown for the rest. INVISIBLE keeps its space in
        // the layout.
        if (cameras.get(position).isSharedWithMe()) {
            holder.shareButton.setVisibility(View.INVISIBLE);
        } else {
            holder.shareButton.setVisibility(View.VISIBLE);
        }

        // While charging, a visible battery icon fades to zero alpha and is then made INVISIBLE.
        // An icon already hidden is left as it is, and its level image is not updated.
        if (cameras.get(position).isCharging()) {

            if (holder.batteryIcon.getVisibility()== View.VISIBLE) {

                holder.batteryIcon
                        .animate()
                        .alpha(0f)
                        .setListener(new AnimatorListenerAdapter() {
                                         @Override
                                         public void onAnimationEnd(Animator animation) {
                                             super.onAnimationEnd(animation);
                                             // Visibility changes only after the fade ends, so a
                                             // later bind's INVISIBLE check sees the finished
                                             // state.
                                             holder.batteryIcon.setVisibility(View.INVISIBLE);
                                             holder.batteryIcon.clearAnimation();
                                         }
                                     }
                        );
            }

        } else {
            // Levels map by lower bound. 100 or more shows full, 80–99 the 80 icon, 60–79 the 60
            // icon, 50–59 the 50 icon and 30–49 the 30 icon; anything lower, negatives included,
            // shows the 20 icon. For example, 72 shows the 60 icon.
            if (batteryLevel >= 100) {
                holder.batteryIcon.setImageResource(R.drawable.ic_battery_full_black_24dp);
            } else if (batteryLevel >= 80) {
                holder.batteryIcon.setImageResource(R.drawable.ic_battery_80_black_24dp);
            } else if (batteryLevel >= 60) {
                holder.batteryIcon.setImageResource(R.drawable.ic_battery_60_black_24dp);
            } else if (batteryLevel >= 50) {
                holder.batteryIcon.setImageResource(R.drawable.ic_battery_50_black_24dp);
            } else if (batteryLevel >= 30) {
                holder.batteryIcon.setImageResource(R.drawable.ic_battery_30_black_24dp);
            } else {
                holder.batteryIcon.setImageResource(R.drawable.ic_battery_20_black_24dp);
            }

            // A fade still running from an earlier bind is ended first: an ended fade-out leaves the
            // icon INVISIBLE, so it fades back in below, and a visible icon takes its resting alpha.
            holder.batteryIcon.animate().cancel();
            // INVISIBLE here means an earlier charging fade hid the icon. It fades back in from 0
            // to the 0.53 alpha the other icons use.
            if (holder.batteryIcon.getVisibility() == View.INVISIBLE) {

                holder.batteryIcon.setAlpha(0f);
                holder.batteryIcon.setVisibility(View.VISIBLE);

                holder.batteryIcon
                        .animate()
                        .alpha(0.53f)
                        .setListener(new AnimatorListenerAdapter() {
                                         @Override
                                         public void onAnimationEnd(Animator animation) {
                                             super.onAnimationEnd(animation);
                                             holder.batteryIcon.clearAnimation();
                                         }
                                     }
                        );
            } else {
                // Setting the resting alpha also undoes a fade-out that was cancelled partway.
                holder.batteryIcon.setAlpha(0.53f);
            }
        }

        // When the camera does not flag temperature, both the text and the icon go INVISIBLE and
        // keep their layout space.
        if (cameras.get(position).isTemperatureShown()) {

            // Get temperatures in Fahrenheit and Celsius and format them
            // 0.1 deg accuracy
            int temperatureInCelsius = cameras.get(position).getTemperature();
            // Works in tenths: F×10 = 9×(C×10)/5 + 320, with integer division truncating toward
            // zero. Example: 215 (21.5℃) gives 1935/5 = 387, plus 320 is 707, so 70.7℉.
            int temperatureInFahrenheit = 9 * temperatureInCelsius / 5 + 320;
            // The sign is written separately and the magnitude is split into whole and tenth
            // digits, so a negative value does not put a minus on both parts. -15 becomes "-1.5℃",
            // and its Fahrenheit value 293 becomes "29.3℉". The text ends with a newline.
            String temperature = (temperatureInCelsius < 0 ? "-" : "") + Math.abs(temperatureInCelsius) / 10 + "." + Math.abs(temperatureInCelsius) % 10 + "℃" + "/" + (temperatureInFahrenheit < 0 ? "-" : "") + Math.abs(temperatureInFahrenheit) / 10 + "." + Math.abs(temperatureInFahrenheit) % 10 + "℉" + "\n";

            holder.temperature.setText(temperature);
            holder.temperature.setVisibility(View.VISIBLE);
            holder.temperatureIcon.setVisibility(View.VISIBLE);

        } else {
            holder.temperature.setVisibility(View.INVISIBLE);
            holder.temperatureIcon.setVisibility(View.INVISIBLE);
        }

        if (cameras.get(position).isHumidityShown()) {

            // Humidity is in tenths of a percent, so 456 becomes "45.6%". Unlike the temperature,
            // no separate sign handling is done.
            String humidityLabel = cameras.get(position).getHumidity()/10+"."+cameras.get(position).getHumidity()%10+"%";
            holder.humidity.setText(humidityLabel);

            holder.humidity.setVisibility(View.VISIBLE);
            holder.humidityIcon.setVisibility(View.VISIBLE);

        } else {
            holder.humidity.setVisibility(View.INVISIBLE);
            holder.humidityIcon.setVisibility(View.INVISIBLE);
        }

        // Thumbnail, buffering and favourite state all depend on the listener and the image key.
        // They start as for an image not loaded, so without either a recycled row shows none of
        // its previous camera's.
        holder.image.setImageDrawable(null);
        holder.buffering.setVisibility(View.VISIBLE);
        holder.settingsButton.setAlpha(0.53f);
        DrawableCompat.setTint(holder.settingsButton.getDrawable(), Color.BLACK);
        if (cameras.get(position).getImageKey() != null) {

            if (listener != null) {

                // The listener fills holder.image for this key; the adapter carries on without
                // waiting.
                listener.loadThumbnail(cameras.get(position).getImageKey(), holder.image);

                // Show buffering icon if not streaming for last 11 minutes
                double now = System.currentTimeMillis();
                double frameTime = listener.getLastFrameTime(cameras.get(position).getImageKey());
                // Frames newer than 11 minutes (660,000 ms) hide the buffering indicator. Example:
                // a frame 5 minutes old satisfies now < frameTime + 660000, so it is GONE; a frame
                // 12 minutes old leaves it VISIBLE.
                if (now < frameTime + 11 * 60 * 1000) {
                    holder.buffering.setVisibility(View.GONE);
                } else {
                    holder.buffering.setVisibility(View.VISIBLE);
                }

                // Both branches set alpha and tint together, so a recycled row never keeps the
                // other state's styling.
                if (listener.isFavorite(cameras.get(position).getImageKey())) {
                    holder.settingsButton.setAlpha(1f);
                    DrawableCompat.setTint(holder.settingsButton.getDrawable(),Color.WHITE);
                } else {
                    holder.settingsButton.setAlpha(0.53f);
                    DrawableCompat.setTint(holder.settingsButton.getDrawable(),Color.BLACK);
                }

            }

        }

        // The warning appears only when the camera is suspended for overheating and is not
        // charging. Otherwise it is GONE and takes no space.
        if (cameras.get(position).isOverheatSuspended() && !cameras.get(position).isCharging()){
            holder.warning.setText("Keep the phone plugged in to avoid disconnection");
            holder.warning.setVisibility(View.VISIBLE);
        } else {
            holder.warning.setVisibility(View.GONE);
        }

        // Drive-enabled cameras show the cloud icon, fading it in when it was INVISIBLE. Other
        // cameras fade a visible icon out and then hide it.
        if (cameras.get(position).isGoogleDriveEnabled()) {

            // Ends a fade still running from an earlier bind, as for the battery icon.
            holder.cloudIcon.animate().cancel();
            if (holder.cloudIcon.getVisibility() == View.INVISIBLE) {

                holder.cloudIcon.setAlpha(0f);
                holder.cloudIcon.setVisibility(View.VISIBLE);

                holder.cloudIcon
                        .animate()
                        .alpha(0.53f)
                        .setListener(new AnimatorListenerAdapter() {
                                         @Override
                                         public void onAnimationEnd(Animator animation) {
                                             super.onAnimationEnd(animation);
                                             holder.cloudIcon.clearAnimation();
                                         }
                                     }
                        );

            } else {
                holder.cloudIcon.setAlpha(0.53f);
            }

        } else {

            // An icon that is already INVISIBLE is left untouched.
            if (holder.cloudIcon.getVisibility() == View.VISIBLE) {

                holder.cloudIcon
                        .animate()
                        .alpha(0f)
                        .setListener(new AnimatorListenerAdapter() {
                                         @Override
                                         public void onAnimationEnd(Animator animation) {
                                             super.onAnimationEnd(animation);
                                             // As with the battery icon, the icon is hidden only
                                             // when the fade ends, so the INVISIBLE checks on
                                             // later binds see the settled state.
                                             holder.cloudIcon.setVisibility(View.INVISIBLE);
                                             holder.cloudIcon.clearAnimation();

                                         }
                                     }
                        );

            }

        }

        return rowView;
    }

    @Override
    public void remove(Camera camera) {
        Log.d("CameraArrayAdapter", "remove");
        super.remove(camera);
        // Redraws attached rows after the camera has left the shared list.
        notifyDataSetChanged();
    }

    @Override
    public boolean isEmpty() {
        // Returns true only when hideWhenEmpty is set and the list has no items. With the flag
        // false, the adapter always reports non-empty, even with no cameras.
        boolean isEmpty = super.isEmpty();
        return hideWhenEmpty && isEmpty;
    }

    @Override
    public void sort(Comparator<? super Camera> comparator) {
        Log.d("CameraArrayAdapter", "sort start");
        // Sorts the shared list in place, so the positions stored in button tags refer to new
        // cameras until rows are rebound by the notify below.
        super.sort(comparator);
        notifyDataSetChanged();
        Log.d("CameraArrayAdapter", "sort done");
    }

    public void setHideWhenEmpty(boolean hideWhenEmpty) {
        // Affects only what isEmpty returns.
        this.hideWhenEmpty = hideWhenEmpty;
    }

    public void setListener(CameraListener listener) {
        // Rows already bound keep what they show until their next getView. Passing null turns off
        // the listener-driven features for later binds.
        this.listener = listener;
    }

    /**
     * One instance per inflated row, stored as the row's tag. Subviews are looked up once at
     * inflation, so binding needs no findViewById calls.
     */
    class ViewHolder {
        // Whether the portrait layout was inflated for this row
        boolean portrait;
        TextView label;
        TextView temperature;
        TextView humidity;
        AppCompatImageView temperatureIcon;
        AppCompatImageView humidityIcon;
        ImageView image;
        AppCompatImageButton settingsButton;
        AppCompatImageView batteryIcon;
        ProgressBar buffering;
        TextView warning;
        AppCompatImageButton shareButton;
        AppCompatImageView cloudIcon;
    }
}
