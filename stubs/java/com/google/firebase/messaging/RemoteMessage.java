// Stand-in for Firebase Cloud Messaging's RemoteMessage (not served here): a push as a Bundle of
// strings. "from", "message_type", "collapse_key" and keys starting "google." or "gcm." are
// message fields; "gcm.notification.body" is the notification's body; every other key is data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public String getMessageType() {
        return bundle.getString("message_type");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            if (key.equals("from") || key.equals("message_type") || key.equals("collapse_key")
                    || key.startsWith("google.") || key.startsWith("gcm."))
                continue;
            String value = bundle.getString(key);
            if (value != null)
                data.put(key, value);
        }
        return data;
    }

    public Notification getNotification() {
        String body = bundle.getString("gcm.notification.body");
        return body == null ? null : new Notification(body);
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
