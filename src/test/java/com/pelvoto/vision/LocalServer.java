package com.pelvoto.vision;

import java.io.IOException;
import java.net.ServerSocket;

import stubs.server.SignallingServer;

/** The signalling-server stand-in on a free loopback port, with the app pointed at it. */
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
}
