package com.pelvoto.vision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import app.core.PreferenceExporter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Shared-camera switches sent with register_notification: {owner: {cameraId: {enabled, name}}}. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceExporterTest {

    @Test
    public void groupsCamerasByOwnerAndReadsSwitches() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("com.pelvoto.vision", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("cam1", true).commit();

        PreferenceExporter exporter = new PreferenceExporter();
        exporter.put("cam1", "Front door", "ann@example.com");
        exporter.put("cam2", "Garage", "ann@example.com");
        exporter.put("cam3", "Shed", "bob@example.com");

        JSONObject json = exporter.toJson(prefs);
        assertEquals(2, json.length());
        JSONObject ann = json.getJSONObject("ann@example.com");
        assertEquals(2, ann.length());
        assertTrue(ann.getJSONObject("cam1").getBoolean("enabled"));
        assertEquals("Front door", ann.getJSONObject("cam1").getString("name"));
        assertFalse(ann.getJSONObject("cam2").getBoolean("enabled"));
        assertEquals("Shed", json.getJSONObject("bob@example.com").getJSONObject("cam3").getString("name"));
    }
}
