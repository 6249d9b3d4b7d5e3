package com.pelvoto.vision;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.server.SignallingServer;

/**
 * The signalling-server stand-in on a free loopback port, with the app pointed at it, and the
 * devices of several phones that share this one test process.
 */
final class LocalServer {

    private LocalServer() {
    }

    /** Runs the main looper in real time until the condition holds or 20 s have passed. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Each of the 400 rounds advances the main looper by 50 ms, so delayed posts fire too. It
        // also sleeps 50 ms so server and socket threads progress, about 20 s in all. The loop
        // ends quietly on timeout.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** A view of a screen found by its content description, as a user finds it by its label. */
    static View byDescription(Activity activity, String description) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Throws IndexOutOfBoundsException when no view carries the description.
        return found.get(0);
    }

    static SignallingServer start() throws IOException {
        int port;
        // Port 0 lets the system choose a free port. The socket is closed again so the server can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        SignallingServer server = new SignallingServer(port);
        server.start();
        // The app finds the server through this property; stop clears it.
        System.setProperty("pelvoto.server", "http://127.0.0.1:" + port);
        return server;
    }

    static void stop(SignallingServer server) {
        if (server != null)
            server.stop();
        // Cleared even without a server, so no later test inherits the address.
        System.clearProperty("pelvoto.server");
    }

    /** Several phones share this process: each takes its installation id while its objects are made. */
    static void installationId(String id) throws ReflectiveOperationException {
        // A static field shared by every object in the process. Set it before building a device's
        // objects so they take this id.
        Field cached = ContextInitializer.class.getDeclaredField("cachedId");
        cached.setAccessible(true);
        cached.set(null, id);
    }

    /** The next phone gets app-wide objects of its own (its WebRtcClient among them), as in a process of its own. */
    static void ownAppComponent() throws ReflectiveOperationException {
        // Objects built after this come from the new component; those already built keep the old
        // one.
        Field component = PelvotoApplication.class.getDeclaredField("component");
        component.setAccessible(true);
        component.set(RuntimeEnvironment.getApplication(),
                AppComponentImpl.builder().appModule(new AppModule(RuntimeEnvironment.getApplication())).build());
    }

    /** Plays Android's part of binding: the next bindService gets this installation's own service. */
    static void provideService(String id, boolean camera) throws Exception {
        installationId(id);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SocketIOService.class).putExtra("camera", camera);
        SocketIOService service = Robolectric.buildService(SocketIOService.class, intent).create().get();
        IBinder binder = service.onBind(intent);
        // Until replaced, binds of this component name get this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SocketIOService.class), binder);
    }

    /** A device's own SocketIOService, bound as the app binds it, holding the given sign-in token. */
    static SocketIOService bindDevice(String id, boolean camera, String token) throws ReflectiveOperationException {
        // Set first so the service created below takes this id.
        installationId(id);
        SocketIOService service = Robolectric.buildService(SocketIOService.class,
                new Intent(RuntimeEnvironment.getApplication(), SocketIOService.class).putExtra("camera", camera))
                .create().bind().get();
        service.setToken(token, false);
        return service;
    }
}
