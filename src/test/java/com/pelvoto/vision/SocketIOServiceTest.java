/*
 * Starts the signalling server on a free port, then binds two SocketIOService instances under
 * different installation ids through LocalServer.bindDevice. Each device is registered, and the
 * test waits for the server's register reply before using it. Replies reach the test through
 * MessageListeners that push into blocking queues, and each queue is polled with a 20 s limit, so
 * a missing message fails the test instead of hanging it. The test runs on the plain Application
 * class instead of the app's own.
 */
package com.pelvoto.vision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.server.SignallingServer;

/** Two devices of one account, each with its own SocketIOService, talk through the server stand-in's relay. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SocketIOServiceTest {

    private static final String TOKEN = "stub-idtoken:uid1:owner@example.com";
    private SignallingServer server;

    @After
    public void tearDown() {
        // stop copes with a null server and always clears the server URL property.
        LocalServer.stop(server);
    }

    /**
     * The service hands a message to this listener when its type matches getMessageType. The queue
     * holds four messages, and a fifth add would throw IllegalStateException.
     */
    private static SocketIOService.MessageListener listener(String type, BlockingQueue<JSONObject> into) {
        return new SocketIOService.MessageListener() {
            @Override
            public void handleMessage(JSONObject message) {
                into.add(message);
            }

            @Override
            public String getMessageType() {
                return type;
            }
        };
    }

    /** Binds a service as the device with this installation id and registers it. */
    private SocketIOService device(String installationId, boolean camera) throws Exception {
        SocketIOService service = LocalServer.bindDevice(installationId, camera, TOKEN);
        BlockingQueue<JSONObject> registered = new ArrayBlockingQueue<>(4);
        service.addListener(listener("register", registered));
        service.registerDevice();
        // If no reply arrives within 20 s, poll returns null and the assertion below fails with a
        // message.
        JSONObject reply = registered.poll(20, TimeUnit.SECONDS);
        assertNotNull("no register reply", reply);
        assertTrue(reply.getString("session_token").length() > 0);
        // The TURN server given on registration is the loopback address the server runs on.
        assertEquals("127.0.0.1", reply.getString("turn_server"));
        return service;
    }

    @Test
    public void offerFromViewerReachesCameraThroughRelay() throws Exception {
        server = LocalServer.start();

        // The camera is registered and listening before the viewer exists, so the offer has
        // somewhere to go when it is sent.
        SocketIOService camera = device("camera-1", true);
        BlockingQueue<JSONObject> offers = new ArrayBlockingQueue<>(4);
        camera.addListener(listener("offerSdp", offers));

        SocketIOService viewer = device("viewer-1", false);
        JSONObject offer = new JSONObject();
        offer.put("message_type", "offerSdp");
        offer.put("sequence", 7);
        offer.put("type", "offer");
        offer.put("sdp", "v=0");
        offer.put("to", "camera-1");
        viewer.sendMessage(offer);

        JSONObject received = offers.poll(20, TimeUnit.SECONDS);
        assertNotNull("offer not relayed", received);
        // The relay stamps the sender's installation id into "id" and takes out the routing "to"
        // and the "token". The payload fields sequence and sdp arrive unchanged.
        assertEquals("viewer-1", received.getString("id"));
        assertEquals(7, received.getInt("sequence"));
        assertEquals("v=0", received.getString("sdp"));
        assertFalse(received.has("to"));
        assertFalse(received.has("token"));
    }
}
