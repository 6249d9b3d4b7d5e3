/*
 * After the app is updated, relaunches MainActivity with a package_replaced extra, unless the
 * start_camera_on_update preference (which defaults to true) has been turned off.
 */
package com.pelvoto.vision;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class PackageReplacedBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            SharedPreferences sharedPref =
                    context.getSharedPreferences("com.pelvoto.vision", Context.MODE_PRIVATE);
            if (sharedPref.getBoolean("start_camera_on_update", true)) {
                Intent activityIntent = new Intent(context, MainActivity.class);
                // NEW_TASK is required to start an activity from a receiver's non-activity
                // context; REORDER_TO_FRONT brings an existing MainActivity forward instead of
                // stacking another.
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                activityIntent.putExtra("package_replaced", true);
                context.startActivity(activityIntent);
            }
        }
    }
}
