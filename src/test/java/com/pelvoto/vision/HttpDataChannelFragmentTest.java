/*
 * Builds the presenter over a bare AppCompatActivity and fills by hand the fields it would
 * otherwise be given. It connects the presenter to a local signalling server through a viewer
 * socket. Camera sockets then send register and unregister messages, and each check waits for the
 * rows adapter to reach the expected state before reading it. The last part renders two rows
 * through one reused view to check that a recycled row drops the previous camera's snapshot.
 */
package com.pelvoto.vision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.imageio.ImageIO;

import app.core.DeviceCredentials;
import app.core.PreferenceExporter;
import stubs.server.SignallingServer;

/** The viewer's presenter turns the cameras the server reports for the account into camera-list rows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpDataChannelFragmentTest {

    private static final String TOKEN = "stub-idtoken:uid1:owner@example.com";
    private SignallingServer server;

    @After
    public void tearDown() {
        LocalServer.stop(server);
    }

    /**
     * A registration message whose temperature values pass unchanged into the row's getters, as
     * the assertions below show.
     */
    private static JSONObject registerCamera(String name, int batteryLevel) throws Exception {
        JSONObject json = new JSONObject();
        json.put("message_type", "register_camera");
        json.put("name", name);
        json.put("battery_level", batteryLevel);
        json.put("battery_temperature", 312);
        json.put("flash", "Auto");
        json.put("camera", "front");
        json.put("overheat_suspended", false);
        json.put("sensor_temperature", 215);
        return json;
    }

    @Test
    public void cameraRegistrationsBecomeRows() throws Exception {
        server = LocalServer.start();

        Application app = RuntimeEnvironment.getApplication();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The presenter is created with the activity, and the fields below are assigned before
        // initialize is called.
        HttpDataChannelFragment presenter = new HttpDataChannelFragment(activity);
        // The fields the activity component injects.
        presenter.adapter = new AnalyticsTracker(app, new ArrayList<>());
        presenter.sessions = new HashMap<>();
        presenter.eventListAdapter = new EventListAdapter();
        presenter.imageLoader = new ImageLoader(app);
        // Tasks run at once on the calling thread.
        presenter.executor = Runnable::run;
        presenter.sharedCameras = new PreferenceExporter();
        presenter.deviceCredentials = new DeviceCredentials();
        presenter.webRtcClient = new WebRtcClient(app, null, Runnable::run);
        AnalyticsTracker rows = presenter.adapter;

        // A socket service for the viewer id, passed to the presenter in start.
        SocketIOService viewer = LocalServer.bindDevice("viewer-1", false, TOKEN);
        presenter.initialize();
        presenter.start(null, viewer, false);
        viewer.registerDevice();

        SocketIOService camera = LocalServer.bindDevice("camera-1", true, TOKEN);
        camera.registerDevice();
        // The camera registers as a device first, then announces itself as a camera.
        camera.sendMessage(registerCamera("Hall", 80));
        LocalServer.await(() -> rows.getCount() == 1);

        assertEquals(1, rows.getCount());
        Camera row = rows.getItem(0);
        assertEquals("camera-1", row.getCameraId());
        assertEquals("Hall", row.getCameraName());
        assertEquals(80, row.getBatteryLevel());
        // The row's side comes from the message's camera field.
        assertEquals("front", row.getCameraSide());
        assertEquals(312, row.getBatteryTemperature());
        assertEquals(215, row.getTemperature());

        // A new registration of the same camera replaces its row.
        camera.sendMessage(registerCamera("Hall", 40));
        // The count stays at 1, so the wait is on the new battery level.
        LocalServer.await(() -> rows.getItem(0).getBatteryLevel() == 40);
        assertEquals(1, rows.getCount());
        assertEquals(40, rows.getItem(0).getBatteryLevel());

        // The camera signing off removes it.
        JSONObject unregister = new JSONObject();
        unregister.put("message_type", "unregister_camera");
        unregister.put("name", "Hall");
        camera.sendMessage(unregister);
        // Waits for the unregister message to remove the row.
        LocalServer.await(() -> rows.getCount() == 0);
        assertEquals(0, rows.getCount());

        // A row that showed a camera's snapshot shows none of it once bound to a camera without one.
        ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "jpg", new File(app.getFilesDir(), "camera-1.jpg"));
        JSONObject withSnapshot = registerCamera("Hall", 80);
        withSnapshot.put("snapshot_filename", "camera-1.jpg");
        camera.sendMessage(withSnapshot);
        LocalServer.await(() -> rows.getCount() == 1);
        SocketIOService camera2 = LocalServer.bindDevice("camera-2", true, TOKEN);
        camera2.registerDevice();
        camera2.sendMessage(registerCamera("Yard", 60));
        LocalServer.await(() -> rows.getCount() == 2);
        // Row 0 is inflated fresh and shows camera-1's snapshot.
        View view = rows.getView(0, null, new FrameLayout(activity));
        assertNotNull(((ImageView) view.findViewById(R.id.cameralist_image)).getDrawable());
        // Row 1 reuses that view, so the assertions check that camera-2's row clears the image
        // left from row 0.
        view = rows.getView(1, view, new FrameLayout(activity));
        assertNull(((ImageView) view.findViewById(R.id.cameralist_image)).getDrawable());
        assertEquals(View.VISIBLE, view.findViewById(R.id.cameralist_buffering).getVisibility());
        // A delta of 0 demands exactly 0.53.
        assertEquals(0.53f, view.findViewById(R.id.cameralist_setting).getAlpha(), 0f);
    }
}
