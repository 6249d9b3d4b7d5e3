package com.pelvoto.vision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.google.android.gms.auth.api.signin.GoogleSignInActivity;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodec;

import stubs.drive.DriveServer;
import stubs.server.SignallingServer;

/**
 * Drive backup from the viewer's UI: Drive switched on in a camera's settings opens Google's sign-in
 * (stand-in); its auth code goes through the server's token exchange to the camera, which uploads
 * its next recording's clip and snapshot; the viewer's own Drive client deletes them again.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveBackupTest {
    private static final String TOKEN = "stub-idtoken:uid1:owner@example.com";
    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    private SignallingServer server;
    private DriveServer drive;

    @After
    public void tearDown() throws Exception {
        LocalServer.installationId(null);
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler); // CameraActivity's handler ends the process
        LocalServer.stop(server);
        drive.stop();
        System.clearProperty("pelvoto.drive");
    }

    /** The camera's files in the account's Drive. */
    private static int count(Drive files) {
        try {
            return files.files().list().setQ("appProperties has { key='installationId' and value='camera-1' }")
                    .execute().getFiles().size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void cameraBacksUpRecordingAndViewerDeletesIt() throws Exception {
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 21, 1 << 21, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
        server = LocalServer.start();
        drive = new DriveServer(0);
        drive.start();
        String root = "http://127.0.0.1:" + drive.getPort() + "/";
        System.setProperty("pelvoto.drive", root);
        Application app = RuntimeEnvironment.getApplication();

        // The viewer first, then the camera, which keeps the process's installation id from then on.
        LocalServer.provideService("viewer-1", false);
        app.getSharedPreferences("com.pelvoto.vision", 0).edit().putString("token", TOKEN).putBoolean("switch_view", true).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity viewer = controller.get();
        LocalServer.provideService("camera-1", true);
        LocalServer.ownAppComponent();
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class,
                new Intent(app, CameraActivity.class).putExtra("token", TOKEN)).setup();
        LocalServer.await(() -> viewer.cameraAdapter.getCount() == 1);

        // Drive on in the camera's settings: Google sign-in opens.
        viewer.cameraAdapter.getView(0, null, new FrameLayout(viewer)).findViewById(R.id.cameralist_setting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CameraSettingsFragment settings = (CameraSettingsFragment)
                viewer.getSupportFragmentManager().findFragmentByTag("CameraSettingsFragment");
        assertTrue(settings.findPreference("cloudbackup_key").callChangeListener(true));
        ShadowActivity.IntentForResult[] signIn = new ShadowActivity.IntentForResult[1];
        LocalServer.await(() -> (signIn[0] = shadowOf(viewer).getNextStartedActivityForResult()) != null);
        assertEquals(GoogleSignInActivity.class.getName(), signIn[0].intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(GoogleSignInActivity.class, signIn[0].intent).setup().get();
        ((EditText) LocalServer.byDescription(screen, "Google account")).setText("owner@gmail.com");
        LocalServer.byDescription(screen, "Allow").performClick();
        shadowOf(viewer).receiveResult(signIn[0].intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        // The camera gets the account's token and backs up its next recording.
        LocalServer.await(() -> camera.get().googleDriveUploader != null);
        assertNotNull(camera.get().googleDriveUploader);
        Field field = CameraActivity.class.getDeclaredField("motionDetector");
        field.setAccessible(true);
        MotionDetector detector = (MotionDetector) field.get(camera.get());
        detector.setForceRecording(true);
        LocalServer.await(() -> detector.muxerStarted);
        detector.setForceRecording(false);
        Drive account = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(),
                new GoogleCredential().setAccessToken("stub-accesstoken:owner@gmail.com")).setRootUrl(root).build();
        LocalServer.await(() -> count(account) == 2);
        assertEquals(2, count(account));

        // The viewer deletes the camera's recordings: gone from Drive too.
        assertNotNull(viewer.getDriveService());
        shadowOf(viewer).clickMenuItem(R.id.mainaction_delete);
        shadowOf(Looper.getMainLooper()).idle();
        DeleteRecordingsDialog dialog = (DeleteRecordingsDialog)
                viewer.getSupportFragmentManager().findFragmentByTag("DeleteDialogFragment");
        ((android.app.AlertDialog) dialog.getDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        LocalServer.await(() -> count(account) == 0);
        assertEquals(0, count(account));

        camera.pause().stop().destroy();
        controller.pause().stop().destroy();
    }
}
