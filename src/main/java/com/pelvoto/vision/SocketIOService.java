package com.pelvoto.vision;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * Bound service holding the socket.io connection to the signalling server. Messages are JSON objects
 * routed by "message_type"; every outgoing message carries the current token. Messages sent while
 * the socket is down are queued and sent after the next connect.
 */
public class SocketIOService extends Service {

    private static final String TAG = "SocketIOService";
    private static final String EVENT = "message";

    public interface MessageListener {
        void handleMessage(JSONObject message);

        String getMessageType();
    }

    public class LocalBinder extends Binder {
        public SocketIOService getService() {
            return SocketIOService.this;
        }
    }

    /**
     * A null token means the service's token and session are read when the message is sent, not
     * when it is queued.
     */
    private static class Outgoing {
        final JSONObject message;
        final String token;
        final boolean session;

        Outgoing(JSONObject message, String token, boolean session) {
            this.message = message;
            this.token = token;
            this.session = session;
        }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * Guarded by its own lock, not the service monitor. dispatch calls handleMessage after
     * releasing it.
     */
    private final Map<String, MessageListener> listeners = new HashMap<>();
    /**
     * Guarded by the service monitor and drained only in onConnected, in send order.
     */
    private final LinkedList<Outgoing> queue = new LinkedList<>();
    private Socket socket;
    private String token;
    private boolean session;
    private boolean registrationRequested;
    private boolean camera;
    private String macAddress;
    private String installationId;

    @Override
    public IBinder onBind(Intent intent) {
        installationId = ContextInitializer.getInstallationId(this);
        // The flag only ever goes from false to true. A later binding without the extra leaves it
        // set.
        if (intent.getExtras() != null && intent.getExtras().getBoolean("camera", false))
            camera = true;
        scheduleConnect();
        return binder;
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            // Handlers are removed before disconnecting, so onConnected and dispatch no longer
            // fire for this service.
            if (socket != null) {
                socket.off();
                socket.disconnect();
                socket = null;
            }
        }
        super.onDestroy();
    }

    /**
     * The server address comes from the system property pelvoto.server, else from the string
     * resource signalling_server_url.
     */
    private String getServerUrl() {
        // The system property overrides the resource.
        String url = System.getProperty("pelvoto.server");
        return url != null ? url : getString(R.string.signalling_server_url);
    }

    /**
     * Creates the socket on first use and starts connecting when it is not connected.
     */
    public synchronized void scheduleConnect() {
        if (socket == null) {
            try {
                IO.Options options = new IO.Options();
                // Gives this service its own connection instead of sharing one cached for the same
                // URL.
                options.forceNew = true;
                socket = IO.socket(getServerUrl(), options);
            } catch (URISyntaxException e) {
                Log.e(TAG, "bad server url", e);
                // The socket stays null, so messages keep queueing and the next scheduleConnect
                // parses the URL again.
                return;
            }
            socket.on(Socket.EVENT_CONNECT, args -> onConnected());
            // Events whose first argument is not a JSONObject are dropped in dispatch.
            socket.on(EVENT, args -> dispatch(args.length > 0 ? args[0] : null));
        }

        if (!socket.connected())
            socket.connect();
    }

    public synchronized boolean isConnected() {
        return socket != null && socket.connected();
    }

    /**
     * One listener per message type: adding a listener for a type replaces the previous one.
     */
    public void addListener(MessageListener listener) {
        synchronized (listeners) {
            // Keyed by getMessageType at the time of adding. Listeners are never removed.
            listeners.put(listener.getMessageType(), listener);
        }
    }

    public synchronized void setToken(String token, boolean session) {
        this.token = token;
        this.session = session;
    }

    public synchronized void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * Registers this installation with the server, now or on the next connect. The server answers
     * "register" or "invalid_jwt".
     */
    public synchronized void registerDevice() {
        // The flag stays set, so every later connect registers again until resetRegistration.
        registrationRequested = true;
        if (isConnected())
            emit(new Outgoing(registration(), null, false));
    }

    /**
     * Forgets the token and the registration, so a reconnect does not register again.
     */
    public synchronized void resetRegistration() {
        registrationRequested = false;
        token = null;
        session = false;
    }

    public void send(JSONObject message) {
        sendMessage(message);
    }

    public synchronized void sendMessage(JSONObject message) {
        // The token is left null so that emit fills in the service token current at send time.
        Outgoing outgoing = new Outgoing(message, null, false);
        if (isConnected())
            emit(outgoing);
        else
            queue.add(outgoing);
    }

    /**
     * Sends a message to one installation with the given token instead of the service's own.
     */
    public synchronized void emitMessage(JSONObject message, String to, String token, boolean session) {
        try {
            // Writes into the caller's object. emit later adds token and session to it as well.
            message.put("to", to);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Outgoing outgoing = new Outgoing(message, token, session);
        if (isConnected())
            emit(outgoing);
        else
            queue.add(outgoing);
    }

    /**
     * Drops queued negotiation messages (those with a "sequence") of any sequence but the given one.
     */
    public synchronized void removeQueuedMessages(int sequence) {
        // Messages without "sequence" are always kept. With queued sequences 3 and 4, passing 4
        // drops the 3.
        for (Iterator<Outgoing> it = queue.iterator(); it.hasNext(); ) {
            JSONObject message = it.next().message;
            if (message.has("sequence") && message.optInt("sequence") != sequence)
                it.remove();
        }
    }

    private JSONObject registration() {
        JSONObject message = new JSONObject();
        try {
            message.put("message_type", "register_device");
            message.put("id", installationId);
            message.put("camera", camera);
            if (macAddress != null)
                message.put("mac", macAddress);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }

    private synchronized void onConnected() {
        Log.d(TAG, "connected");
        // Registration goes out ahead of any queued message.
        if (registrationRequested)
            emit(new Outgoing(registration(), null, false));
        // Rechecks the connection each time, so a drop mid-drain leaves the rest queued in order.
        while (!queue.isEmpty() && socket != null && socket.connected())
            emit(queue.removeFirst());
    }

    private void emit(Outgoing outgoing) {
        try {
            // A null token removes the "token" key, because JSONObject.put with null removes the
            // mapping.
            outgoing.message.put("token", outgoing.token != null ? outgoing.token : token);
            // session comes from the same source as token: the message's own flag only when it
            // carries its own token.
            outgoing.message.put("session", outgoing.token != null ? outgoing.session : session);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        socket.emit(EVENT, outgoing.message);
    }

    private void dispatch(Object data) {
        // Null payloads are ignored here too.
        if (!(data instanceof JSONObject))
            return;
        JSONObject message = (JSONObject) data;
        MessageListener listener;
        synchronized (listeners) {
            listener = listeners.get(message.optString("message_type"));
        }
        // The listener runs after the listeners lock has been released.
        if (listener != null)
            listener.handleMessage(message);
        else
            Log.d(TAG, "no listener for " + message.optString("message_type"));
    }
}
