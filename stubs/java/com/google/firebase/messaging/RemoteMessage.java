/*
 * Stand-in for Firebase Messaging's message (com.google.firebase.messaging): the data are the
 * string extras of the push intent; its "title" and "body" make the notification part.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle mExtras;

    public RemoteMessage(Bundle extras) {
        mExtras = extras;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : mExtras.keySet()) {
            data.put(key, mExtras.getString(key));
        }
        return data;
    }

    /** Null for a data-only message: one with neither "title" nor "body". */
    public Notification getNotification() {
        return mExtras.containsKey("title") || mExtras.containsKey("body") ? new Notification() : null;
    }

    public class Notification {
        public String getTitle() {
            return mExtras.getString("title");
        }

        public String getBody() {
            return mExtras.getString("body");
        }
    }
}
