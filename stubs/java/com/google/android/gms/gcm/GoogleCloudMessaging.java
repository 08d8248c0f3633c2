/*
 * Stand-in for Google Cloud Messaging's client (play-services-gcm), which no registry here serves.
 * Only what the app calls: upstream messages are logged under the tag "GCM" instead of being sent,
 * and register() hands out a registration token of its own.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String TAG = "GCM";

    private static GoogleCloudMessaging instance;
    private String token;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) instance = new GoogleCloudMessaging();
        return instance;
    }

    public void send(String to, String msgId, Bundle data) throws IOException {
        Log.i(TAG, "send to=" + to + " id=" + msgId + " message=" + data.getString("message"));
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (token == null) token = UUID.randomUUID().toString().replace("-", "");
        return token;
    }
}
