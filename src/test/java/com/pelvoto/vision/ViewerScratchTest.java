package com.pelvoto.vision;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import stubs.server.SignallingServer;

@RunWith(RobolectricTestRunner.class)
public class ViewerScratchTest {
    private SignallingServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
        System.clearProperty("pelvoto.server");
    }

    private static void setId(String id) throws Exception {
        Field cached = ContextInitializer.class.getDeclaredField("cachedId");
        cached.setAccessible(true);
        cached.set(null, id);
    }

    @Test
    public void viewerSeesCamera() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        server = new SignallingServer(port);
        server.start();
        System.setProperty("pelvoto.server", "http://127.0.0.1:" + port);
        Application app = RuntimeEnvironment.getApplication();
        FirebaseUser user = FirebaseAuth.getInstance().signInWithEmail("owner@example.com", null);
        String token = "stub-idtoken:" + user.getUid() + ":" + user.getEmail();

        setId("camera-1");
        Intent camIntent = new Intent(app, SocketIOService.class).putExtra("camera", true);
        SocketIOService camera = Robolectric.buildService(SocketIOService.class, camIntent).create().bind().get();
        camera.setToken(token, false);
        camera.registerDevice();
        JSONObject reg = new JSONObject();
        reg.put("message_type", "register_camera");
        reg.put("name", "Hall");
        reg.put("battery_level", 70);
        camera.sendMessage(reg);
        Thread.sleep(2000);

        setId("viewer-1");
        Intent intent = new Intent(app, SocketIOService.class);
        SocketIOService viewer = Robolectric.buildService(SocketIOService.class, intent).create().get();
        IBinder binder = viewer.onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SocketIOService.class), binder);
        app.getSharedPreferences("com.pelvoto.vision", Context.MODE_PRIVATE).edit()
                .putString("token", token).putBoolean("switch_view", true).commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 300 && (activity.cameraAdapter == null || activity.cameraAdapter.getCount() < 1); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        assertEquals(1, activity.cameraAdapter.getCount());
        assertEquals("Hall", activity.cameraAdapter.getItem(0).getCameraName());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewpager).getVisibility());
        System.out.println("SCRATCH rows ok; login fragment: " + activity.getSupportFragmentManager().findFragmentByTag("GitKitFragment"));
    }
}
