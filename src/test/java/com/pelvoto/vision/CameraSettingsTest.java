package com.pelvoto.vision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.preference.Preference;

import com.google.firebase.auth.FirebaseAuth;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.webrtc.DataChannel;

import stubs.server.SignallingServer;

/**
 * A viewer changes a camera's settings and the camera applies them: the viewer opens the settings
 * screen from the camera's row and picks a flash mode (sent at once) and a motion sensitivity (sent
 * after the slider's debounce); each update_camerasettings travels through the server stand-in, camera
 * mode stores it in its preferences ("flash", "motion_sensitivity"; the viewer's screen keeps its own
 * *_key entries) and registers again, so the viewer's row shows the new values. The motion-zone switch
 * opens the zone editor; leaving it sends the zone over the data channel and the camera stores it.
 * Sharing the camera sends the invitation to the address that was added.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // camera mode reads the zone's alpha pixels
public class CameraSettingsTest {
    private static final String TOKEN = "stub-idtoken:uid1:owner@example.com";
    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    private SignallingServer server;

    @After
    public void tearDown() throws Exception {
        // Resets the installation id so the next test does not inherit camera-1's.
        LocalServer.installationId(null);
        // CameraActivity installs a handler that ends the process.
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        // The sharing step signs in, so tearDown signs out again.
        FirebaseAuth.getInstance().signOut();
        LocalServer.stop(server);
    }

    @Test
    public void settingsChosenByTheViewerAreAppliedByTheCamera() throws Exception {
        server = LocalServer.start();
        // The camera keeps its files in external storage, apart from the viewer's.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        // Both phones run in one process and share this file. Camera mode's keys (flash,
        // motion_sensitivity) differ from the viewer screen's *_key entries.
        SharedPreferences prefs = app.getSharedPreferences("com.pelvoto.vision", 0);

        // Phone 1: camera mode.
        LocalServer.provideService("camera-1", true);
        // Camera mode starts first, so its registration is there when the viewer lists cameras.
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class,
                new Intent(app, CameraActivity.class).putExtra("token", TOKEN)).setup();

        // Phone 2: the viewer, signed in before.
        LocalServer.provideService("viewer-1", false);
        LocalServer.ownAppComponent();
        prefs.edit().putString("token", TOKEN).putBoolean("switch_view", true).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity viewer = controller.get();
        AnalyticsTracker rows = viewer.cameraAdapter;
        LocalServer.await(() -> rows.getCount() == 1);
        assertEquals(1, rows.getCount());
        // Flash starts off, before any change from the viewer.
        assertEquals("Off", rows.getItem(0).getFlash());

        rows.getView(0, null, new FrameLayout(viewer)).findViewById(R.id.cameralist_setting).performClick();
        // Runs the fragment transaction that the click committed.
        shadowOf(Looper.getMainLooper()).idle();
        CameraSettingsFragment settings = (CameraSettingsFragment)
                viewer.getSupportFragmentManager().findFragmentByTag("CameraSettingsFragment");
        // What the preference screen does when the viewer picks a value.
        Preference flash = settings.findPreference("flash_key");
        // true means the change listener accepted the value. Flash is sent at once, while
        // sensitivity waits for the slider's debounce.
        assertTrue(flash.callChangeListener("On"));
        Preference motion = settings.findPreference("motionsensitivity_key");
        assertTrue(motion.callChangeListener(40));

        // The camera stores both, applies them and registers again with them.
        LocalServer.await(() -> "On".equals(rows.getItem(0).getFlash()) && rows.getItem(0).getMotionSensitivity() == 40);
        assertEquals("On", prefs.getString("flash", null));
        assertEquals(40, prefs.getInt("motion_sensitivity", -1));
        assertEquals("On", rows.getItem(0).getFlash());
        assertEquals(40, rows.getItem(0).getMotionSensitivity());

        // Switching the zone on opens the editor rather than sending anything.
        assertTrue(settings.findPreference("motionzone_key").callChangeListener(true));
        shadowOf(Looper.getMainLooper()).idle();
        MotionZoneFragment editor = (MotionZoneFragment) viewer.getSupportFragmentManager().findFragmentByTag("MotionZoneFragment");
        assertNotNull(editor);
        // The zone is drawn over the live view; leaving the editor sends it.
        LocalServer.await(() -> editor.streamSession.isDataChannelOpen("camera-1"));
        // Leaving the editor before the data channel is open would give the zone no way to the
        // camera.
        viewer.getSupportFragmentManager().popBackStack();
        // Camera mode saved it under the camera's id in external storage, which is where the
        // viewer's files are kept apart from it.
        File zone = new File(app.getExternalFilesDir(null), "camera-1_motionzone.png"); // the camera's storage
        LocalServer.await(() -> zone.length() > 0 && prefs.getBoolean("motion_zone", false));
        assertTrue(zone.length() > 0);
        assertTrue(prefs.getBoolean("motion_zone", false));

        // The owner shares the camera and starts typing the next address while the link is made.
        FirebaseAuth.getInstance().signInWithEmail("owner@example.com", null);
        rows.getView(0, null, new FrameLayout(viewer)).findViewById(R.id.cameralist_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShareCameraFragment share = (ShareCameraFragment) viewer.getSupportFragmentManager().findFragmentByTag("ShareCameraFragment");
        EditText email = share.getView().findViewById(R.id.sharecamera_email);
        email.setText("friend@example.com");
        share.getView().findViewById(R.id.sharecamera_sharebutton).performClick();
        // Typing right after the click checks that the address sent is the one present at click
        // time.
        email.setText("next@");
        LocalServer.await(() -> !server.outbox.isEmpty());
        assertEquals("friend@example.com", server.outbox.get(0).get("email_to"));

        camera.pause().stop().destroy();
        controller.pause().stop().destroy();
    }

    @Test
    public void unacknowledgedMotionZoneReportsDoneOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Reports the peer as connected, accepts every chunk and never acknowledges any, so only
        // the wait for acknowledgement can end the transfer.
        WebRtcClient camera = new WebRtcClient(app, null, Runnable::run) { // takes every chunk, never acknowledges
            @Override public boolean isConnected(String peerId) { return true; }
            @Override public int sendBufferNonBlocking(String peerId, DataChannel.Buffer buffer) { return 0; }
            @Override public boolean sendBufferWhenReady(String peerId, DataChannel.Buffer buffer) { return true; }
        };
        File zone = new File(app.getFilesDir(), "camera-1_motionzone.png");
        Files.write(zone.toPath(), new byte[40000]); // three chunks
        AtomicInteger done = new AtomicInteger();
        new DataChannelSource(camera, Runnable::run, app).offerFile(zone, done::incrementAndGet);
        // Four seconds of looper time let that wait run out. A count of exactly 1 shows done is
        // neither repeated per chunk nor fired again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1, done.get());
    }
}
