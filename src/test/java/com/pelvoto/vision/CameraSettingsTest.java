package com.pelvoto.vision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Looper;
import android.widget.FrameLayout;

import androidx.preference.Preference;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.server.SignallingServer;

/**
 * A viewer changes a camera's settings and the camera applies them: the viewer opens the settings
 * screen from the camera's row and picks a flash mode (sent at once) and a motion sensitivity (sent
 * after the slider's debounce); each update_camerasettings travels through the server stand-in, camera
 * mode stores it in its preferences ("flash", "motion_sensitivity"; the viewer's screen keeps its own
 * *_key entries) and registers again, so the viewer's row shows the new values.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {
    private static final String TOKEN = "stub-idtoken:uid1:owner@example.com";
    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    private SignallingServer server;

    @After
    public void tearDown() throws Exception {
        LocalServer.installationId(null);
        // CameraActivity installs a handler that ends the process.
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        LocalServer.stop(server);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Plays Android's part of binding: the next bindService gets this installation's own service. */
    private static void provideService(String id, boolean camera) throws Exception {
        LocalServer.installationId(id);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SocketIOService.class).putExtra("camera", camera);
        SocketIOService service = Robolectric.buildService(SocketIOService.class, intent).create().get();
        IBinder binder = service.onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SocketIOService.class), binder);
    }

    @Test
    public void settingsChosenByTheViewerAreAppliedByTheCamera() throws Exception {
        server = LocalServer.start();
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("com.pelvoto.vision", 0);

        // Phone 1: camera mode.
        provideService("camera-1", true);
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class,
                new Intent(app, CameraActivity.class).putExtra("token", TOKEN)).setup();

        // Phone 2: the viewer, signed in before.
        provideService("viewer-1", false);
        prefs.edit().putString("token", TOKEN).putBoolean("switch_view", true).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity viewer = controller.get();
        AnalyticsTracker rows = viewer.cameraAdapter;
        await(() -> rows.getCount() == 1);
        assertEquals(1, rows.getCount());
        assertEquals("Off", rows.getItem(0).getFlash());

        rows.getView(0, null, new FrameLayout(viewer)).findViewById(R.id.cameralist_setting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CameraSettingsFragment settings = (CameraSettingsFragment)
                viewer.getSupportFragmentManager().findFragmentByTag("CameraSettingsFragment");
        // What the preference screen does when the viewer picks a value.
        Preference flash = settings.findPreference("flash_key");
        assertTrue(flash.callChangeListener("On"));
        Preference motion = settings.findPreference("motionsensitivity_key");
        assertTrue(motion.callChangeListener(40));

        // The camera stores both, applies them and registers again with them.
        await(() -> "On".equals(rows.getItem(0).getFlash()) && rows.getItem(0).getMotionSensitivity() == 40);
        assertEquals("On", prefs.getString("flash", null));
        assertEquals(40, prefs.getInt("motion_sensitivity", -1));
        assertEquals("On", rows.getItem(0).getFlash());
        assertEquals(40, rows.getItem(0).getMotionSensitivity());

        // One process holds one app-scoped WebRtcClient for both phones: the camera stops first, as
        // the viewer's onStop disposes that client.
        camera.pause().stop().destroy();
        controller.pause().stop().destroy();
    }
}
