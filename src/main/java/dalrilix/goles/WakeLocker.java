/*
 * Holds at most one screen-bright wake lock, in a static field shared by every caller.
 */
package dalrilix.goles;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the screen on while a clip plays.
 */
public abstract class WakeLocker {

    private static PowerManager.WakeLock wakeLock;

    @SuppressWarnings("deprecation")
    public static void acquire(Context context) {
        // Releasing first keeps a second acquire from leaving the earlier lock held with no
        // reference to it.
        release();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Goles:clip");
        wakeLock.acquire();
    }

    public static void release() {
        if (wakeLock != null) wakeLock.release();
        wakeLock = null;
    }
}
