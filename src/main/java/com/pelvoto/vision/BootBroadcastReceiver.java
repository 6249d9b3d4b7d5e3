package com.pelvoto.vision;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Relaunches the app after the phone booted. CameraActivity enables this receiver while the phone
 * runs as a camera and MainActivity disables it, so only a camera comes back on its own.
 */
public class BootBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only boot completion is handled; any other action is ignored.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
            return;

        // This file name must match AppModule.getPreferencesName.
        SharedPreferences sharedPref =
                context.getSharedPreferences("com.pelvoto.vision", Context.MODE_PRIVATE);
        // Same rule as PackageReplacedBroadcastReceiver: camera mode stores true, the viewer false.
        if (sharedPref.getBoolean("start_camera_on_update", true)) {
            Intent activityIntent = new Intent(context, MainActivity.class);
            // A receiver's context is not an activity, so starting one needs NEW_TASK.
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Marks the launch as not caused by the user.
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            context.startActivity(activityIntent);
        }
    }
}
