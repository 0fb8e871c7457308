// Stand-in for Firebase Cloud Messaging, which can't be had here: only what the app calls.
// The message is read from the intent that starts the service, as FCM delivers it.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    RemoteMessage(Bundle extras) {
        boolean hasNotification = false;
        if (extras != null) {
            for (String key : extras.keySet()) {
                if (key.startsWith("gcm.notification.")) hasNotification = true;
                else if (extras.get(key) instanceof String) data.put(key, extras.getString(key));
            }
        }
        notification = hasNotification ? new Notification() : null;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static final class Notification {}
}
