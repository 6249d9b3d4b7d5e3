// Stand-in for the Freshchat support-chat SDK (com.freshchat.consumer.sdk, not served here):
// keeps this process's chat user, its properties and push token; there is no chat server, so
// showFAQs/showConversations open nothing, and a push whose data has "source" = "freshchat" is
// Freshchat's and is only logged.
package com.freshchat.consumer.sdk;

import android.content.Context;
import android.util.Log;

import com.freshchat.consumer.sdk.exception.MethodNotAllowedException;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Freshchat {
    private static Freshchat instance;

    private FreshchatUser user = new FreshchatUser();
    private final Map<String, String> userProperties = new HashMap<>();
    private String pushRegistrationToken;

    public static synchronized Freshchat getInstance(Context context) {
        if (instance == null)
            instance = new Freshchat();
        return instance;
    }

    public static boolean isFreshchatNotification(RemoteMessage remoteMessage) {
        return "freshchat".equals(remoteMessage.getData().get("source"));
    }

    public static void handleFcmMessage(Context context, RemoteMessage remoteMessage) {
        Log.d("Freshchat", "push " + remoteMessage.getData());
    }

    public static void showFAQs(Context context) {
        Log.d("Freshchat", "FAQs requested; no chat server here");
    }

    public static void showConversations(Context context) {
        Log.d("Freshchat", "conversations requested; no chat server here");
    }

    public static void resetUser(Context context) {
        Freshchat freshchat = getInstance(context);
        synchronized (freshchat) {
            freshchat.user = new FreshchatUser();
            freshchat.userProperties.clear();
        }
    }

    /** A user without a restore id gets a new one, as a new chat account would. */
    public synchronized void identifyUser(String externalId, String restoreId) throws MethodNotAllowedException {
        user.externalId = externalId;
        // The stub gives the restore id at once; the Freshchat SDK gets it later from its server
        // and announces it by broadcast.
        user.restoreId = restoreId != null ? restoreId : UUID.randomUUID().toString();
    }

    public synchronized FreshchatUser getUser() {
        return user;
    }

    public synchronized void setUser(FreshchatUser user) throws MethodNotAllowedException {
        this.user = user;
    }

    public synchronized void setUserProperties(Map<String, String> properties) throws MethodNotAllowedException {
        userProperties.putAll(properties);
    }

    public synchronized void setPushRegistrationToken(String token) {
        pushRegistrationToken = token;
    }
}
