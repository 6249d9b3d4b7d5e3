package com.pelvoto.vision;

import android.content.Intent;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;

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

    static SignallingServer start() throws IOException {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        SignallingServer server = new SignallingServer(port);
        server.start();
        System.setProperty("pelvoto.server", "http://127.0.0.1:" + port);
        return server;
    }

    static void stop(SignallingServer server) {
        if (server != null)
            server.stop();
        System.clearProperty("pelvoto.server");
    }

    /** Several phones share this process: each takes its installation id while its objects are made. */
    static void installationId(String id) throws ReflectiveOperationException {
        Field cached = ContextInitializer.class.getDeclaredField("cachedId");
        cached.setAccessible(true);
        cached.set(null, id);
    }

    /** A device's own SocketIOService, bound as the app binds it, holding the given sign-in token. */
    static SocketIOService bindDevice(String id, boolean camera, String token) throws ReflectiveOperationException {
        installationId(id);
        SocketIOService service = Robolectric.buildService(SocketIOService.class,
                new Intent(RuntimeEnvironment.getApplication(), SocketIOService.class).putExtra("camera", camera))
                .create().bind().get();
        service.setToken(token, false);
        return service;
    }
}
