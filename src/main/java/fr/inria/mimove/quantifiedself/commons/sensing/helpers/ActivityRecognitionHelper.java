package fr.inria.mimove.quantifiedself.commons.sensing.helpers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import fr.inria.mimove.quantifiedself.services.ActivityRecognitionIntentService;

/**
 * Asks ActivityRecognitionIntentService for the user's current activity while a measurement is
 * taken. Play services' activity recognition is not used; the service works from the device's
 * own location fixes.
 */
public class ActivityRecognitionHelper {

    private final static String Tag = "ActivityRecognitionHelper";

    /**
     * Package-private and not volatile; getSingleton is synchronized and guards access through it.
     */
    static ActivityRecognitionHelper singleton;
    private Context context;
    private boolean isActive = false;

    private ActivityRecognitionHelper(Context context) {
        // Keeps the application context, so the singleton does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Later calls ignore their context and return the first instance.
     */
    public static synchronized ActivityRecognitionHelper getSingleton(Context context) {
        if (singleton == null) {
            singleton = new ActivityRecognitionHelper(context);
        }
        return singleton;
    }

    /**
     * Queues one recognition; its result is read with ActivityRecognitionIntentService.getLastActivity.
     */
    public synchronized void startService() {
        try {
            // Each call starts the service once more; isActive only records that a start
            // succeeded.
            context.startService(new Intent(context, ActivityRecognitionIntentService.class));
            isActive = true;
        } catch (Exception e) {
            // Starting a service is refused while the app is in the background on recent
            // Android versions; the last known activity then stays as it was.
            Log.d(Tag, "unable to start activity recognition: " + e.getMessage());
        }
    }

    /**
     * Drops any recognition still queued. Calling it when nothing was started does nothing.
     */
    public synchronized void stopService() {
        // Only a start that succeeded is undone.
        if (isActive) {
            context.stopService(new Intent(context, ActivityRecognitionIntentService.class));
            // After this, startService can start the service again.
            isActive = false;
        }
    }
}
