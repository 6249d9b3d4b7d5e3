/*
 * Receives Firebase Cloud Messaging messages and turns their data payloads into local
 * notifications. onMessageReceived first hands Freshchat messages to that SDK and stops there.
 * Otherwise it reads the vibrate and sound preferences. It sends payloads that carry a
 * status_notification key to showStatusNotification and every other data payload to
 * showMotionNotification. Motion notifications reopen MainActivity with the camera id and settings
 * as extras, while status notifications have no tap action. When the data map is empty, only the
 * notification body is logged here.
 */
package com.pelvoto.vision;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.freshchat.consumer.sdk.Freshchat;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Posts a motion alert whose tap reopens MainActivity carrying camID, the flash and camera
     * values and a motion_detection flag set to true.
     */
    private void showMotionNotification(String camID, String notificationTitle, String notificationText,
                                        boolean vibrate, boolean play_sound, String flash, String camera) {

        Log.d(TAG, "showNotification vibrate: " + vibrate + " sound: " + play_sound);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top of its task, which
        // then receives these extras through onNewIntent instead of being recreated.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("id", camID);
        intent.putExtra("motion_detection", true);
        intent.putExtra("flash", flash);
        intent.putExtra("camera", camera);

        // Request code 0 with FLAG_UPDATE_CURRENT means every motion alert shares one
        // PendingIntent whose extras are overwritten, so a tap opens the camera from the latest
        // message; FLAG_IMMUTABLE supplies the mutability flag newer Android versions require.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Both notification methods build with the same chained calls; motion ones go to
        // DETECTION_CHANNEL_ID, status ones to STATUS_CHANNEL_ID.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), DETECTION_CHANNEL_ID)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setSmallIcon(R.drawable.logo_white)
                        .setWhen(System.currentTimeMillis())
                        .setShowWhen(true)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setContentTitle(notificationTitle)
                        .setContentText(notificationText)
                        .setContentIntent(pendingIntent);

        // The sound is attached only when the user enabled it; otherwise the builder is given no
        // explicit sound.
        if (play_sound) {
            notificationBuilder.setSound(alarmSound);
        }

        Notification notification = notificationBuilder.build();
        // Auto-cancel removes the alert once it is tapped, since the tap hands off to
        // MainActivity.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Vibration is OR-ed into the built Notification's defaults after build rather than set on
        // the builder.
        if (vibrate) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        // The id is the constant R.string.app_name, so each new motion alert replaces the one
        // already shown instead of adding another.
        notificationManager.notify(R.string.app_name, notification);
    }


    /**
     * Posts a camera status alert with no tap action; BigTextStyle lets the long battery or
     * connection sentence expand beyond one line.
     */
    private void showStatusNotification(String notificationTitle, String notificationText,
                                        boolean vibrate, boolean play_sound) {

        Log.d(TAG, "showStatusNotification vibrate: " + vibrate + " sound: " + play_sound);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), STATUS_CHANNEL_ID)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setSmallIcon(R.drawable.logo_white)
                        .setWhen(System.currentTimeMillis())
                        .setShowWhen(true)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText))
                        .setContentTitle(notificationTitle)
                        .setContentText(notificationText);

        if (play_sound) {
            notificationBuilder.setSound(alarmSound);
        }

        Notification notification = notificationBuilder.build();

        if (vibrate) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        // The id is the current time in whole seconds modulo Integer.MAX_VALUE, so alerts from
        // different seconds stack; for example 5,500 ms and 5,900 ms both give id 5, and the
        // second replaces the first.
        notificationManager.notify((int)((new Date().getTime() / 1000L) % Integer.MAX_VALUE), notification);
    }

    private static final String DETECTION_CHANNEL_ID = "cameraDetectionChannel";
    private static final String STATUS_CHANNEL_ID = "cameraStatusChannel";
    private static final String TAG = "MyFirebaseMessaging";

    /**
     * Nothing is done when the server reports dropped pending messages.
     */
    @Override
    public void onDeletedMessages() {}


    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase  Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Freshchat messages are passed to that SDK and return early, so they never reach the
        // camera handling below.
        if (Freshchat.isFreshchatNotification(remoteMessage)) {
            Freshchat.getInstance(this);
            Freshchat.handleFcmMessage(getApplicationContext(), remoteMessage);
            return;
        }

        Map<String, String> data = remoteMessage.getData();

        if (data.size() > 0) {
            Log.d(TAG, "Message data payload: " + data);

            // This is the same preference file PackageReplacedBroadcastReceiver reads; both
            // options default to off when never saved.
            SharedPreferences sharedPref = getSharedPreferences("com.pelvoto.vision", Context.MODE_PRIVATE);
            boolean vibrate = sharedPref.getBoolean("vibrate_key", false);
            boolean play_sound = sharedPref.getBoolean("sound_key", false);

            // The presence of status_notification, not its value, selects a status alert; the type
            // field then picks the sentence, and an unrecognised type posts nothing.
            if (data.containsKey("status_notification")) {
                String notificationTitle = getString(R.string.notification_camera_status);
                if (data.get("type").equalsIgnoreCase("battery_level")) {
                    // Example: battery_level "15" and camera_name "Garage" give level1 + " 15%. "
                    // + level2 + " Garage " + level3 + ".".
                    String notificationText = getString(R.string.notification_battery_level1) + " "
                                              + data.get("battery_level") + "%. " +
                                              getString(R.string.notification_battery_level2) + " "
                                              + data.get("camera_name") + " " +
                                              getString(R.string.notification_battery_level3) + ".";
                    showStatusNotification(notificationTitle, notificationText, vibrate, play_sound);
                } else if (data.get("type").equalsIgnoreCase("battery_charging")) {
                    // Only a case-insensitive "true" counts as connected; any other value reads as
                    // disconnected.
                    String charging_state = data.get("battery_charging").equalsIgnoreCase("true")
                                            ? getString(R.string.notification_charger_connected) : getString(R.string.notification_charger_disconnected);
                    String notificationText = getString(R.string.notification_charger_state1) + " "
                            + charging_state  + " " +
                            getString(R.string.notification_charger_state2) + " "
                            + data.get("camera_name") + ".";
                    showStatusNotification(notificationTitle, notificationText, vibrate, play_sound);

                } else if (data.get("type").equalsIgnoreCase("connection")) {
                    // Same rule as the charger state: "true" in any letter case means connected,
                    // anything else means disconnected.
                    String conn_state = data.get("connected").equalsIgnoreCase("true")
                            ? getString(R.string.notification_connection_connected) : getString(R.string.notification_connection_disconnected);
                    String notificationText = getString(R.string.notification_connection_state1) + " "
                            + conn_state  + " " +
                            getString(R.string.notification_connection_state2) + " "
                            + data.get("camera_name") + ".";
                    showStatusNotification(notificationTitle, notificationText, vibrate, play_sound);
                }
            } else {
                // Missing flash or camera fields fall back to "Off" and "rear" before being put
                // into MainActivity's extras.
                String flash = data.containsKey("flash") ? data.get("flash") : "Off";
                String camera = data.containsKey("camera") ? data.get("camera") : "rear";
                showMotionNotification(data.get("id"), data.get("title"), data.get("message"),
                        vibrate, play_sound, flash, camera);
            }

            // Runs after either branch, so status payloads are logged with their title and message
            // fields too.
            Log.i("GCM", "Received : (" + remoteMessage.getMessageType() + ")  " +
                    "title: " + data.get("title") + " message: " + data.get("message"));
        }

        // A notification payload is only logged; no alert is built from it in this method.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }


    /**
     * Called when the FCM registration token is updated.
     */
    @Override
    public void onNewToken(String token) {
        // The token is only logged; this method neither stores nor sends it.
        Log.d(TAG, "Refreshed token: " + token);
    }

}
