/*
 * Stand-in for play-services-gcm's GcmListenerService, which no registry here serves. A push is
 * delivered by starting the service with an Intent: its "from" extra and its extras (the JSON in
 * "message") are handed to onMessageReceived.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            onMessageReceived(intent.getStringExtra("from"), extras == null ? new Bundle() : extras);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
