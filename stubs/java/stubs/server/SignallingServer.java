// Stand-in for the app's signalling server (not served anywhere): a socket.io server (netty-socketio)
// on 127.0.0.1 that does what the app's messages ask of it. Clients emit and receive the event
// "message" with a JSON object routed by "message_type"; every client message carries "token".
// Accepted tokens: a sign-in stand-in ID token "stub-idtoken:<uid>:<email>" or a session token this
// server issued. Peer messages go out with "to" and arrive with "id" (the sender's installation id).
// Pushes go to the Firebase Messaging stand-in: it emits "fcm_register" (its token), the server emits
// "fcm_push" {to, data}. A viewer's request_googleoauth2 with a Google Sign-In stand-in auth code
// "stub-authcode:<email>" sends the account's cameras request_googleoauth2 with the Drive tokens
// "stub-accesstoken:<email>" and "stub-refreshtoken:<email>".
// Run: mvn -q compile exec:java -Dexec.mainClass=stubs.server.SignallingServer -Dexec.args="--port 3000"
package stubs.server;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.Transport;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Routes each socket.io "message" through onMessage while holding the server's lock. The token is
 * taken off and checked first, and account-level requests are answered from the Account maps.
 * After that, only a client that sent register_device (found through clientIds) can register
 * cameras and events or have its message relayed by "to". Tokens are accepted by their text alone,
 * with no signature check. Sessions are random UUID strings that expire after 24 hours, and every
 * account, device and camera record lives only in memory, so all of it is gone when the process
 * stops.
 */
public class SignallingServer {

    private static final String EVENT = "message";
    private static final long SESSION_LIFETIME = 24L * 60 * 60 * 1000;

    static class Account {
        final String uid, email;
        final Map<String, Map<String, Object>> cameras = new LinkedHashMap<>();
        final Map<String, Map<String, Map<String, Object>>> events = new HashMap<>();
        final Map<String, Object> macs = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> notifications = new HashMap<>();
        final Map<String, Object> settings = new HashMap<>();
        Map<String, Object> licensed;

        Account(String uid, String email) {
            this.uid = uid;
            this.email = email;
        }
    }

    static class Device {
        final String id;
        final SocketIOClient client;
        final Account account;
        final boolean camera;

        Device(String id, SocketIOClient client, Account account, boolean camera) {
            this.id = id;
            this.client = client;
            this.account = account;
            this.camera = camera;
        }
    }

    private final SocketIOServer server;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Object[]> sessions = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<UUID, String> clientIds = new HashMap<>();
    private final Map<String, SocketIOClient> pushClients = new HashMap<>();
    private final Map<String, Long> lastPush = new HashMap<>();
    /** send_email requests, kept here in place of sending mail. */
    public final List<Map<String, Object>> outbox = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public SignallingServer(int port) {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        // netty-socketio answers a polling POST before it handles the POST's messages: one worker
        // thread keeps each device's messages in the order it sent them.
        config.setWorkerThreads(1);
        // No upgrade to WebSocket: a message sent while the transport is being upgraded can be lost.
        config.setTransports(Transport.POLLING);
        server = new SocketIOServer(config);
        server.addEventListener(EVENT, Map.class, (client, data, ack) -> onMessage(client, (Map<String, Object>) data));
        server.addEventListener("fcm_register", String.class, (client, token, ack) -> {
            synchronized (this) {
                pushClients.put(token, client);
            }
        });
        server.addDisconnectListener(this::onDisconnect);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop();
    }

    public static void main(String[] args) throws InterruptedException {
        int port = 3000;
        for (int i = 0; i + 1 < args.length; i++)
            if (args[i].equals("--port"))
                port = Integer.parseInt(args[i + 1]);
        SignallingServer server = new SignallingServer(port);
        server.start();
        System.out.println("signalling server stand-in on http://127.0.0.1:" + port);
        Thread.currentThread().join();
    }

    private synchronized void onDisconnect(SocketIOClient client) {
        String id = clientIds.remove(client.getSessionId());
        if (id != null && devices.get(id) != null && devices.get(id).client == client)
            devices.remove(id);
        pushClients.values().remove(client);
    }

    /** The account of a sign-in ID token or of a live session token; null for any other token. */
    private Account authenticate(Object token) {
        if (!(token instanceof String))
            return null;
        String[] parts = ((String) token).split(":", 3);
        if (parts.length == 3 && parts[0].equals("stub-idtoken") && !parts[1].isEmpty())
            return accounts.computeIfAbsent(parts[1], uid -> new Account(uid, parts[2]));
        Object[] session = sessions.get(token);
        if (session == null || (Long) session[1] < System.currentTimeMillis())
            return null;
        return (Account) session[0];
    }

    private String issueSession(Account account) {
        String token = "session:" + UUID.randomUUID();
        sessions.put(token, new Object[]{account, System.currentTimeMillis() + SESSION_LIFETIME});
        return token;
    }

    private static Map<String, Object> message(String type, Object... keyValues) {
        Map<String, Object> m = map(keyValues);
        m.put("message_type", type);
        return m;
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2)
            m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    private static void send(SocketIOClient client, Map<String, Object> message) {
        client.sendEvent(EVENT, message);
    }

    @SuppressWarnings("unchecked")
    private synchronized void onMessage(SocketIOClient client, Map<String, Object> m) {
        String type = String.valueOf(m.get("message_type"));
        Object token = m.remove("token");
        m.remove("session");
        Account a = authenticate(token);
        if (a == null) {
            Map<String, Object> reply = new LinkedHashMap<>(m);
            reply.put("message_type", "invalid_jwt");
            reply.put("saved_type", type);
            reply.put("token", token);
            send(client, reply);
            return;
        }
        String from = clientIds.get(client.getSessionId());
        long now = System.currentTimeMillis();

        switch (type) {
            case "register_device": {
                String id = String.valueOf(m.get("id"));
                boolean camera = Boolean.TRUE.equals(m.get("camera"));
                devices.put(id, new Device(id, client, a, camera));
                clientIds.put(client.getSessionId(), id);
                send(client, message("register", "session_token", issueSession(a), "epoch", now,
                        "turn_server", "127.0.0.1", "turn_user", a.uid, "turn_password", UUID.randomUUID().toString()));
                if (camera) {
                    if (a.settings.containsKey(id))
                        send(client, message("persistent_settings", "settings", String.valueOf(a.settings.get(id))));
                    if (a.licensed != null)
                        send(client, new LinkedHashMap<>(a.licensed));
                    return;
                }
                if (m.get("mac") != null) {
                    a.macs.put(id, m.get("mac"));
                    toCameras(a, message("register_mac", "id", id, "mac", m.get("mac")));
                }
                for (Account owner : accounts.values())
                    for (Map.Entry<String, Map<String, Object>> cam : owner.cameras.entrySet())
                        if (owner == a || sharedWith(cam.getValue(), a.email)) {
                            send(client, cam.getValue());
                            Map<String, Map<String, Object>> ev = owner.events.get(cam.getKey());
                            send(client, message("register_events", "id", cam.getKey(),
                                    "events", ev == null ? new ArrayList<>() : new ArrayList<>(ev.values())));
                        }
                send(client, sharedCameras(a));
                return;
            }
            case "request_tokenrefresh":
                send(client, message("response_tokenrefresh", "session_token", issueSession(a), "epoch", now));
                return;
            case "request_tokenhandover":
                // The token is the handing-over device's session: the asking camera joins its account.
                send(client, message("response_tokenhandover", "session_token", issueSession(a), "epoch", now));
                return;
            case "send_email":
                outbox.add(m);
                System.out.println("send_email to " + m.get("email_to") + ": " + m.get("email_subject"));
                return;
            case "register_notification":
                if (from != null)
                    a.notifications.put(from, m);
                return;
            case "request_cameralist": {
                // The connected cameras of the account and those shared with it.
                Map<String, Object> reply = message("response_cameralist");
                for (Account owner : accounts.values())
                    for (Map.Entry<String, Map<String, Object>> cam : owner.cameras.entrySet())
                        if (devices.containsKey(cam.getKey()) && (owner == a || sharedWith(cam.getValue(), a.email)))
                            reply.put(cam.getKey(), map("id", cam.getKey(), "name", cam.getValue().get("name"),
                                    "start_time", cam.getValue().getOrDefault("start_time", 0)));
                send(client, reply);
                return;
            }
            case "request_maclist":
                send(client, message("response_maclist", "maclist", new LinkedHashMap<>(a.macs)));
                return;
            case "licensed_cameras":
                a.licensed = m;
                toCameras(a, m);
                return;
            case "camerasnapshot_interval":
                toCameras(a, m);
                return;
            case "request_googleoauth2": {
                // Google's token exchange: a Google Sign-In stand-in auth code gives Drive tokens for its account.
                String code = String.valueOf(m.get("authorization_code"));
                if (code.startsWith("stub-authcode:"))
                    toCameras(a, message("request_googleoauth2", "access_token", "stub-accesstoken:" + code.substring(14),
                            "refresh_token", "stub-refreshtoken:" + code.substring(14)));
                return;
            }
            case "iab_statechange":
                return;
            default:
                break;
        }

        if (from == null)
            return;
        m.put("id", from);
        switch (type) {
            case "register_camera": {
                Map<String, Object> old = a.cameras.put(from, m);
                if (m.get("settings") != null)
                    a.settings.put(from, toJson(m.get("settings")));
                toWatchers(a, from, m, old);
                for (Device d : devices.values())
                    if (!d.camera && d.account != a && sharedWith(m, d.account.email) != sharedWith(old, d.account.email))
                        send(d.client, sharedCameras(d.account));
                return;
            }
            case "register_event": {
                a.events.computeIfAbsent(from, k -> new LinkedHashMap<>()).put(String.valueOf(m.get("filename")), m);
                toWatchers(a, from, m, null);
                return;
            }
            case "register_events": {
                Map<String, Map<String, Object>> ev = new LinkedHashMap<>();
                for (Object e : (List<Object>) m.get("events"))
                    ev.put(String.valueOf(((Map<String, Object>) e).get("filename")), (Map<String, Object>) e);
                a.events.put(from, ev);
                toWatchers(a, from, m, null);
                return;
            }
            case "unregister_event":
                if (a.events.get(from) != null)
                    a.events.get(from).remove(String.valueOf(m.get("filename")));
                toWatchers(a, from, m, null);
                return;
            case "unregister_camera": {
                Map<String, Object> old = a.cameras.remove(from);
                a.events.remove(from);
                toWatchers(a, from, m, old);
                return;
            }
            case "notification":
                push(a, from, m, now);
                return;
            default:
                break;
        }

        // Peer message: to the addressed device of the same account or across a share.
        Device target = devices.get(String.valueOf(m.remove("to")));
        Device sender = devices.get(from);
        if (target == null || sender == null)
            return;
        if (target.account == a
                || (sender.camera && sharedWith(a.cameras.get(from), target.account.email))
                || (target.camera && sharedWith(target.account.cameras.get(target.id), a.email)))
            send(target.client, m);
    }

    /** register_sharedcamera: {cameras: {owner e-mail: {camera id: {name}}}} of the cameras others share with this account. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> sharedCameras(Account a) {
        Map<String, Object> shared = new LinkedHashMap<>();
        for (Account owner : accounts.values())
            for (Map.Entry<String, Map<String, Object>> cam : owner.cameras.entrySet())
                if (owner != a && sharedWith(cam.getValue(), a.email))
                    ((Map<String, Object>) shared.computeIfAbsent(owner.email, e -> new LinkedHashMap<>()))
                            .put(cam.getKey(), map("name", cam.getValue().get("name")));
        return message("register_sharedcamera", "cameras", shared);
    }

    private static boolean sharedWith(Map<String, Object> camera, String email) {
        if (camera == null || email == null || !(camera.get("shared_with_users") instanceof List))
            return false;
        for (Object user : (List<?>) camera.get("shared_with_users"))
            if (user instanceof Map && email.equalsIgnoreCase(String.valueOf(((Map<?, ?>) user).get("user_email"))))
                return true;
        return false;
    }

    private static String toJson(Object value) {
        try {
            return new com.fasterxml.jackson.databind.ObjectMapper().writeValueAsString(value);
        } catch (Exception e) {
            return String.valueOf(value);
        }
    }

    private void toCameras(Account a, Map<String, Object> m) {
        for (Device d : devices.values())
            if (d.account == a && d.camera)
                send(d.client, m);
    }

    /** A camera's message to the other devices of its account and to the viewers it is shared with. */
    private void toWatchers(Account a, String cameraId, Map<String, Object> m, Map<String, Object> old) {
        Map<String, Object> camera = a.cameras.get(cameraId) != null ? a.cameras.get(cameraId) : old;
        for (Device d : devices.values())
            if (!d.id.equals(cameraId) && (d.account == a
                    || (!d.camera && (sharedWith(camera, d.account.email) || sharedWith(old, d.account.email)))))
                send(d.client, m);
    }

    /** A camera's notification, pushed to the registered devices of its account and of the accounts it is shared with. */
    @SuppressWarnings("unchecked")
    private void push(Account a, String cameraId, Map<String, Object> m, long now) {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("id", cameraId);
        for (String key : new String[]{"title", "message", "type", "flash", "camera"})
            if (m.get(key) != null)
                data.put(key, String.valueOf(m.get(key)));
        for (Account b : accounts.values()) {
            if (b != a && !sharedWith(a.cameras.get(cameraId), b.email))
                continue;
            for (Map<String, Object> reg : b.notifications.values()) {
                String fcmToken = String.valueOf(reg.get("firebase_token"));
                if (!Boolean.TRUE.equals(reg.get("detection_notification")) || pushClients.get(fcmToken) == null)
                    continue;
                if (b != a && !sharedEnabled(reg.get("shared_cameras"), cameraId))
                    continue;
                long interval = reg.get("interval") instanceof Number ? ((Number) reg.get("interval")).longValue() * 1000 : 0;
                Long last = lastPush.get(fcmToken);
                if (last != null && now - last < interval)
                    continue;
                lastPush.put(fcmToken, now);
                Map<String, Object> push = new LinkedHashMap<>();
                push.put("to", fcmToken);
                push.put("data", data);
                pushClients.get(fcmToken).sendEvent("fcm_push", push);
            }
        }
    }

    /** shared_cameras is {owner: {cameraId: {enabled, name}}}. */
    private static boolean sharedEnabled(Object sharedCameras, String cameraId) {
        if (!(sharedCameras instanceof Map))
            return false;
        for (Object owner : ((Map<?, ?>) sharedCameras).values())
            if (owner instanceof Map && ((Map<?, ?>) owner).get(cameraId) instanceof Map
                    && Boolean.TRUE.equals(((Map<?, ?>) ((Map<?, ?>) owner).get(cameraId)).get("enabled")))
                return true;
        return false;
    }
}
