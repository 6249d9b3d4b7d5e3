// Stand-in for Firebase Cloud Messaging's service base (not served here): there is no FCM
// connection, so a push is delivered by starting the app's subclass with an Intent of action
// MESSAGING_EVENT whose extras are the message (see RemoteMessage); NEW_TOKEN with extra "token"
// reaches onNewToken. Each command is handled on the main thread, then the service stops.
// The push channel: once the app has its installation token, a socket.io connection to the
// signalling-server stand-in (system property pelvoto.server, else the app's string
// signalling_server_url) registers it ("fcm_register"); each "fcm_push" {to, data} it gets is
// started as such an Intent to the app's service declared for MESSAGING_EVENT.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONObject;

import java.net.URISyntaxException;
import java.util.Iterator;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    private static Context applicationContext;
    private static Socket pushChannel;

    public static synchronized void setApplicationContext(Context context) {
        applicationContext = context;
    }

    /** Opens the push channel for this installation's token, once per process. */
    public static synchronized void connectPushChannel(String token) {
        Context context = applicationContext;
        if (context == null || pushChannel != null)
            return;
        String url = System.getProperty("pelvoto.server");
        int id = context.getResources().getIdentifier("signalling_server_url", "string", context.getPackageName());
        if (url == null && id != 0)
            url = context.getString(id);
        if (url == null)
            return;
        try {
            pushChannel = IO.socket(url);
        } catch (URISyntaxException e) {
            return;
        }
        pushChannel.on(Socket.EVENT_CONNECT, args -> pushChannel.emit("fcm_register", token));
        pushChannel.on("fcm_push", args -> deliver(context, ((JSONObject) args[0]).optJSONObject("data")));
        pushChannel.connect();
    }

    private static void deliver(Context context, JSONObject data) {
        Intent intent = new Intent(ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
        for (Iterator<String> keys = data == null ? null : data.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            intent.putExtra(key, data.optString(key));
        }
        context.startService(intent);
    }

    public void onDeletedMessages() {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_NEW_TOKEN.equals(intent.getAction())) {
            onNewToken(intent.getStringExtra("token"));
        } else if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
            RemoteMessage message = new RemoteMessage(extras);
            if ("deleted_messages".equals(message.getMessageType()))
                onDeletedMessages();
            else
                onMessageReceived(message);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
