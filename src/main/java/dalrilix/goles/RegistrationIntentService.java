package dalrilix.goles;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Gets a GCM registration token at start and hands it to Goles.regToken, which stores it and sends
 * the update request and install events.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Goles gv = (Goles) getApplication();
        try {
            String token = GoogleCloudMessaging.getInstance(this).register("SENDER_ID");
            gv.regToken(token);
            gv.defaultsettings.edit().putBoolean(Preferences.SENT_TOKEN_TO_SERVER, true).apply();
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            gv.defaultsettings.edit().putBoolean(Preferences.SENT_TOKEN_TO_SERVER, false).apply();
        }
    }
}
