/*
 * The first test fills a PreferenceExporter with cameras and their owners and checks that toJson
 * nests them by owner, taking each camera's enabled flag from shared preferences under the
 * camera's id. The second test puts an anonymous SocketIOService into MainActivity's static
 * socketService field by reflection, so the settings screen's sends are recorded instead of going
 * out. It then fires the preference change listeners in the order slider then switch, and checks
 * which registration is sent last.
 */
package com.pelvoto.vision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.core.PreferenceExporter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Shared-camera switches sent with register_notification: {owner: {cameraId: {enabled, name}}};
 * the settings screen sends the registration, a switch at once and a slider after a second.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferenceExporterTest {

    @Test
    public void groupsCamerasByOwnerAndReadsSwitches() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("com.pelvoto.vision", Context.MODE_PRIVATE);
        // Only cam1 gets a stored switch; cam2 has no key at all, so toJson must read a missing
        // key as false.
        prefs.edit().putBoolean("cam1", true).commit();

        PreferenceExporter exporter = new PreferenceExporter();
        exporter.put("cam1", "Front door", "ann@example.com");
        exporter.put("cam2", "Garage", "ann@example.com");
        exporter.put("cam3", "Shed", "bob@example.com");

        JSONObject json = exporter.toJson(prefs);
        // Three cameras under two owners give two top-level keys, and two cameras under the first
        // owner.
        assertEquals(2, json.length());
        JSONObject ann = json.getJSONObject("ann@example.com");
        assertEquals(2, ann.length());
        assertTrue(ann.getJSONObject("cam1").getBoolean("enabled"));
        assertEquals("Front door", ann.getJSONObject("cam1").getString("name"));
        assertFalse(ann.getJSONObject("cam2").getBoolean("enabled"));
        assertEquals("Shed", json.getJSONObject("bob@example.com").getJSONObject("cam3").getString("name"));
    }

    @Test
    public void switchFlippedAfterTheSliderIsTheLastRegistration() throws Exception {
        List<JSONObject> sent = new CopyOnWriteArrayList<>();
        Field service = MainActivity.class.getDeclaredField("socketService");
        service.setAccessible(true);
        // The list is thread-safe, since a delayed send and the assertions below need not run on
        // the same thread.
        service.set(null, new SocketIOService() {
            @Override
            public synchronized void sendMessage(JSONObject message) {
                sent.add(message);
            }
        });
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            activity.getSharedPreferences("com.pelvoto.vision", Context.MODE_PRIVATE).edit().putBoolean("notification_key", true).commit();
            MainSettingsFragment settings = MainSettingsFragment.newInstance("push-token");
            activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, settings).commitNow();

            // The interval slider moves, then notifications are switched off within the second.
            assertTrue(settings.findPreference("notificationinterval_key").callChangeListener(10));
            assertTrue(settings.findPreference("notification_key").callChangeListener(false));
            // Waiting 1.5 s lets the one-second slider delay pass, and idling the main looper runs
            // whatever it posted.
            Thread.sleep(1500);
            shadowOf(Looper.getMainLooper()).idle();

            assertFalse(sent.isEmpty());
            // The switch was flipped last, so the last message must carry detection_notification
            // false even though the slider's send went out later.
            assertFalse(sent.get(sent.size() - 1).getBoolean("detection_notification"));
        } finally {
            // The field is static, so it is cleared so that later tests do not send into this
            // fake.
            service.set(null, null);
        }
    }
}
