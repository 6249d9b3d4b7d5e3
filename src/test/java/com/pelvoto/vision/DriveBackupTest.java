/*
 * Runs a viewer MainActivity and a camera CameraActivity in one process against a local signalling
 * server and a local Drive server, whose root URL is set in the pelvoto.drive system property. The
 * viewer's settings switch starts a sign-in activity, and the test hands that activity's result
 * back to the viewer. It then waits for the camera's Drive uploader, forces two recordings and
 * counts the camera's files with its own Drive client. A swipe built from raw touch events removes
 * one recording, after which only the other's two files may remain.
 */
package com.pelvoto.vision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignInActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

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
 * its next recordings' clips and snapshots; the viewer's own Drive client deletes the one swiped
 * away in its recordings list.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveBackupTest {
    private static final String TOKEN = "stub-idtoken:uid1:owner@example.com";
    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    private SignallingServer server;
    private DriveServer drive;

    @After
    public void tearDown() throws Exception {
        // Clears the installation id so later tests start without one, and the property so no
        // later Drive client points at this server's port.
        LocalServer.installationId(null);
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler); // CameraActivity's handler ends the process
        LocalServer.stop(server);
        drive.stop();
        System.clearProperty("pelvoto.drive");
    }

    /** The names of the camera's files in the account's Drive. */
    private static List<String> names(Drive files) {
        // The search query keeps only files whose appProperties carry the camera's installation
        // id, so files from other installations do not count.
        try {
            return files.files().list().setQ("appProperties has { key='installationId' and value='camera-1' }")
                    .execute().getFiles().stream().map(File::getName).collect(Collectors.toList());
        } catch (Exception e) {
            // Checked exceptions become AssertionError so the await lambdas below can call this
            // method directly.
            throw new AssertionError(e);
        }
    }

    @Test
    public void cameraBacksUpRecordingsAndViewerDeletesSwipedOne() throws Exception {
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 21, 1 << 21, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
        server = LocalServer.start();
        // Port 0 lets the system pick a free port, which getPort then reports.
        drive = new DriveServer(0);
        drive.start();
        String root = "http://127.0.0.1:" + drive.getPort() + "/";
        System.setProperty("pelvoto.drive", root);
        Application app = RuntimeEnvironment.getApplication();

        // The viewer first, then the camera, which keeps the process's installation id from then on.
        LocalServer.provideService("viewer-1", false);
        // The token and switch_view are written before the viewer is built, so it starts with
        // them.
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
        // A one-slot array, because a lambda can only write to a captured variable through an
        // object it holds.
        ShadowActivity.IntentForResult[] signIn = new ShadowActivity.IntentForResult[1];
        // The started intent is taken inside await, so the slot holds the first one that appears.
        LocalServer.await(() -> (signIn[0] = shadowOf(viewer).getNextStartedActivityForResult()) != null);
        assertEquals(GoogleSignInActivity.class.getName(), signIn[0].intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(GoogleSignInActivity.class, signIn[0].intent).setup().get();
        ((EditText) LocalServer.byDescription(screen, "Google account")).setText("owner@gmail.com");
        LocalServer.byDescription(screen, "Allow").performClick();
        // Hands the sign-in screen's result code and intent back to the viewer as if that screen
        // had finished.
        shadowOf(viewer).receiveResult(signIn[0].intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        // The camera gets the account's token and backs up its next two recordings.
        LocalServer.await(() -> camera.get().googleDriveUploader != null);
        assertNotNull(camera.get().googleDriveUploader);
        Field field = CameraActivity.class.getDeclaredField("motionDetector");
        field.setAccessible(true);
        MotionDetector detector = (MotionDetector) field.get(camera.get());
        // A Drive client of the test's own, with a fixed access token and the local root URL, used
        // only to list files.
        Drive account = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(),
                new GoogleCredential().setAccessToken("stub-accesstoken:owner@gmail.com")).setRootUrl(root).build();
        // Each recording adds a clip and a snapshot, so the count expected after the first pass is
        // 2 and after the second is 4.
        for (int files = 2; files <= 4; files += 2) {
            detector.setForceRecording(true);
            LocalServer.await(() -> detector.muxerStarted);
            detector.setForceRecording(false);
            // Copied into an effectively final local for the lambda.
            int expected = files;
            LocalServer.await(() -> names(account).size() == expected);
        }
        assertEquals(4, names(account).size());

        // The viewer swipes one recording away in its list; when the snackbar times out, the
        // viewer's own Drive client deletes its clip and snapshot, and the other stays.
        EventListFragment list = (EventListFragment) viewer.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof EventListFragment).findFirst().get();
        ((TabLayout) viewer.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        LocalServer.await(() -> list.adapter.getItemCount() == 2);
        // The swipe below removes position 0, so the event at position 1 is the one that must
        // remain.
        EventRecord kept = list.adapter.getEvent(1);
        RecyclerView recycler = list.getView().findViewById(R.id.recyclerview);
        View item = recycler.getLayoutManager().findViewByPosition(0);
        // Touches run along the item's vertical middle.
        float width = item.getWidth(), y = item.getTop() + item.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // Eleven events 20 ms apart: x goes from 0.9 to 0.1 of the item width in steps of 0.08, a
        // leftward swipe over 200 ms.
        for (int step = 0; step <= 10; step++)
            recycler.dispatchTouchEvent(MotionEvent.obtain(time, time + 20 * step, step == 0 ? MotionEvent.ACTION_DOWN
                    : step == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, width * (0.9f - 0.08f * step), y, 0));
        // Waits out the snackbar timeout until the deleted recording's two files are gone.
        LocalServer.await(() -> names(account).size() == 2);
        // Compared as sets, since this test does not fix the listing's order.
        assertEquals(new HashSet<>(Arrays.asList(kept.getFileName(), kept.getThumbnail())), new HashSet<>(names(account)));

        camera.pause().stop().destroy();
        controller.pause().stop().destroy();
    }
}
