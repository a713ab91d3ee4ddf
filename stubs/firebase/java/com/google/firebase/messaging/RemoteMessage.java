// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging.RemoteMessage): the data payload
// of a push message. Nothing delivers pushes here; tests build one and hand it to the service.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
