/*
 * Records screen on and off times through one registered instance. Before a background
 * measurement, it can briefly wake a screen that has stayed off for at least 45 minutes.
 * activateScreen saves the user's brightness mode and level, dims the screen and takes a
 * five-second wake lock. The next SCREEN_ON releases that lock and the next SCREEN_OFF restores
 * the saved brightness. The timestamps and saved values are static, so every caller of getInstance
 * shares them.
 */
package fr.inria.mimove.quantifiedself.receivers;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;

public class ScreenStateReceiver extends BroadcastReceiver {

    private final static String Tag = "ScreenStateReceiver";
    private final static int DIM_SCREEN = 10;
    /**
     * 45 * 60 * 1000 = 2,700,000 ms; the L makes the product a long.
     */
    private final static long DELAY_OFF = 45 * 60 * 1000L;
    /**
     * Stays zero until the first matching broadcast, and activateScreen treats a zero
     * lastScreenOff as "no off time known".
     */
    private static long lastScreenOn;
    private static long lastScreenOff;
    Context ctx;
    private static ScreenStateReceiver singleton;
    private static PowerManager.WakeLock mWakeLock;
    /**
     * Both flags are set together by activateScreen and are cleared separately by the next
     * SCREEN_ON and SCREEN_OFF.
     */
    private boolean needToTurnOff = false;
    private boolean needToResetValues = false;
    private static int currentBrightness = 128;
    private static int currentMode = Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;

    /**
     * On the first call, creates and registers the instance on the application context; later
     * calls ignore ctx. Returns null only when no instance exists yet and ctx is null.
     */
    public static ScreenStateReceiver getInstance(Service ctx) {
        if (singleton == null) {
            if (ctx == null)
                return null;

            singleton = new ScreenStateReceiver();
            ctx.getApplicationContext().registerReceiver(singleton, new IntentFilter(Intent.ACTION_SCREEN_ON));
            ctx.getApplicationContext().registerReceiver(singleton, new IntentFilter(Intent.ACTION_SCREEN_OFF));
            singleton.ctx = ctx.getApplicationContext();
        }

        return singleton;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            lastScreenOn = System.currentTimeMillis();
            if (needToTurnOff) {
                needToTurnOff = false;
                // The 5000 ms lock may already have timed out, and calling release on a lock that
                // is not held throws.
                if (mWakeLock.isHeld())
                    mWakeLock.release();
            }
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            lastScreenOff = System.currentTimeMillis();
            if (needToResetValues) {
                needToResetValues = false;
                try {
                    Settings.System.putInt(ctx.getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS_MODE, currentMode);
                    Settings.System.putInt(ctx.getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS, currentBrightness);
                } catch (Exception e) {
                    Log.d(Tag, "cannot change the display brightness " + e.getMessage());
                }
            }
        }

    }

    /**
     * Proceeds only when the screen is off, has not been turned on since it was last turned off,
     * and has been off for at least 45 minutes. Example: off at 10:00, a call at 10:30 returns
     * early, while a call at 10:50 goes on.
     */
    public void activateScreen() {
        if (isDefaultScreenOn(ctx))
            return;
        if (lastScreenOff > 0 && lastScreenOn >= lastScreenOff)
            return;
        if (lastScreenOff > 0 && System.currentTimeMillis() - lastScreenOff < DELAY_OFF)
            return;

        try {
            // Saved so that SCREEN_OFF can put them back. If reading fails, the earlier static
            // values (initially 128 and automatic mode) are kept.
            currentMode = Settings.System.getInt(ctx.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE);
            currentBrightness = Settings.System.getInt(ctx.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            Log.d(Tag, "cannot change the display brightness " + e.getMessage());
        }

        try {
            // Writing system settings can throw SecurityException without write-settings
            // permission. The error is only logged, and the wake lock is still taken.
            Settings.System.putInt(ctx.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            Settings.System.putInt(ctx.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, DIM_SCREEN);
        } catch (Exception e) {
            Log.d(Tag, "cannot change the display brightness " + e.getMessage());
        }

        needToTurnOff = true;
        needToResetValues = true;
        PowerManager powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP makes acquiring the lock turn the screen on, and the 5000 ms
        // timeout releases the lock by itself.
        mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "SC bg sensing");
        mWakeLock.acquire(5000L);

    }

    public static void deactivateScreen() {
    }

    /**
     * On API 20 and above, checks whether display 0 is in STATE_ON; below that, uses
     * PowerManager.isScreenOn. Any exception gives false.
     */
    public boolean isDefaultScreenOn(Context context) {
        boolean screenOn = false;
        if (Build.VERSION.SDK_INT >= 20) {
            // check if the default display is on for Android versions >= 20
            DisplayManager dm = (DisplayManager) context
                    .getSystemService(Context.DISPLAY_SERVICE);
            try {
                if (dm.getDisplay(0).getState() == Display.STATE_ON)
                    screenOn = true;
            } catch (Exception ex) {
            }
        } else {
            try {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                screenOn = powerManager.isScreenOn();
            } catch (Exception e) {
            }
        }
        return screenOn;
    }
}
