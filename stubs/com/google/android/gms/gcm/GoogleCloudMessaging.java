// Stand-in for Google Cloud Messaging's client (com.google.android.gms.gcm). Registration answers
// with a token generated once per process; messages arrive only as the RECEIVE broadcasts that are
// handed to the app.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    /** Message type of a data message. */
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static GoogleCloudMessaging instance;
    private static String token;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /** Registers for the given senders and returns the registration token. */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("No sender id given");
        }
        synchronized (GoogleCloudMessaging.class) {
            if (token == null) {
                token = "stub-gcm-" + UUID.randomUUID().toString().replace("-", "");
            }
            return token;
        }
    }

    /** The type of a received message: its "message_type" extra, a data message when absent. */
    public String getMessageType(Intent intent) {
        if (intent == null) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
