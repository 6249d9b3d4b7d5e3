/*
 * Two tests feed MyFirebaseMessagingService an intent that carries the push data as string extras,
 * run it through the service lifecycle, then read back what it posted from the NotificationManager
 * shadow. The motion push must give a detection-channel alert whose tap opens MainActivity with
 * the camera's details. The battery push must give one alert on the status channel, with text
 * built from the pushed level and camera name. Each test builds its own service instance from its
 * own intent.
 */
package com.pelvoto.vision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;

/** A motion push, delivered the way the messaging stand-in delivers it, becomes a tappable alert. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /**
     * The alert is looked up by the id R.string.app_name, so the service must post the motion
     * alert under that id.
     */
    @Test
    public void motionPushShowsNotificationThatOpensTheCamera() {
        Context context = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
                .setClass(context, MyFirebaseMessagingService.class)
                .putExtra("from", "server")
                .putExtra("id", "cam-1")
                .putExtra("title", "Kitchen")
                .putExtra("message", "Motion detected")
                .putExtra("type", "motion")
                .putExtra("camera", "front");

        // The push runs through onStartCommand with flags 0 and start id 1, so the service reads
        // its data from the intent's extras.
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(R.string.app_name);
        assertNotNull(notification);
        assertEquals("cameraDetectionChannel", notification.getChannelId());
        assertEquals("Kitchen", shadowOf(notification).getContentTitle().toString());
        assertEquals("Motion detected", shadowOf(notification).getContentText().toString());
        // Auto-cancel makes the alert go away once it is tapped.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        // The shadow gives the pending intent's saved intent and flags without sending it.
        ShadowPendingIntent tap = shadowOf(notification.contentIntent);
        assertTrue(tap.isActivity());
        assertTrue((tap.getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
        Intent opened = tap.getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("cam-1", opened.getStringExtra("id"));
        assertTrue(opened.getBooleanExtra("motion_detection", false));
        // The push carries no "flash" extra, so the value "Off" must be one the service sets
        // itself.
        assertEquals("Off", opened.getStringExtra("flash"));
        assertEquals("front", opened.getStringExtra("camera"));
    }

    @Test
    public void batteryStatusPushShowsOnTheStatusChannel() {
        Context context = RuntimeEnvironment.getApplication();
        // Every extra is a string here, "true" and "15" included, so the service must parse them.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
                .setClass(context, MyFirebaseMessagingService.class)
                .putExtra("status_notification", "true")
                .putExtra("type", "battery_level")
                .putExtra("battery_level", "15")
                .putExtra("camera_name", "Kitchen");

        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one alert is posted, so the battery push must not also raise a motion alert.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("cameraStatusChannel", notification.getChannelId());
        // The text is built from battery_level "15" and camera_name "Kitchen".
        assertEquals("Battery level 15%. Camera Kitchen needs charging.",
                shadowOf(notification).getContentText().toString());
    }
}
