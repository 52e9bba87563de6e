package fr.inria.mimove.quantifiedself.services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import fr.inria.mimove.quantifiedself.commons.sensing.helpers.LocationManagerHelper;

/**
 * Recognises the user's activity from the speed of the best recent location fix and keeps the
 * result for the measurements. A fix older than LocationManagerHelper.MIN_FRESHNESS_SEC, or one
 * without a speed, gives "Unknown".
 */
public class ActivityRecognitionIntentService extends IntentService {

    private final static String Tag = "ActivityRecognitionIntentService";

    // Upper speed bounds in m/s: standing still, walking, running, cycling; faster is a vehicle.
    private static final float STILL_MAX_SPEED = 0.5f;
    private static final float WALKING_MAX_SPEED = 2.5f;
    private static final float RUNNING_MAX_SPEED = 4.5f;
    private static final float BICYCLE_MAX_SPEED = 8f;

    /**
     * volatile, because it is written on the service's worker thread and read through
     * getLastActivity from other threads.
     */
    private static volatile DataActivity lastActivity = null;

    /**
     * A recognised activity: its name (one of the labels ApplicationUtils.getActivityNameToDisplay
     * knows) and the confidence in it, from 0 to 100.
     */
    public static class DataActivity {
        private final String lastActivity;
        private final int lastAccuracy;

        public DataActivity(String activity, int accuracy) {
            this.lastActivity = activity;
            this.lastAccuracy = accuracy;
        }

        public String getLastActivity() {
            return lastActivity;
        }

        public int getLastAccuracy() {
            return lastAccuracy;
        }
    }

    public ActivityRecognitionIntentService() {
        super("ActivityRecognitionIntentService");
    }

    /**
     * Null until a first recognition has run.
     */
    public static DataActivity getLastActivity() {
        return lastActivity;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LocationManagerHelper helper = LocationManagerHelper.getInstance(this);
        Location location = helper.getBestLastKnownLocation();
        // Replaced on every run, even by an Unknown result.
        lastActivity = recognise(location, helper.ageMeasureSeconds(location));
        Log.d(Tag, "activity " + lastActivity.getLastActivity() + " (" + lastActivity.getLastAccuracy() + ")");
    }

    /**
     * The confidence falls from 100 as the fix gets older, down to 0 at the freshness limit.
     */
    static DataActivity recognise(Location location, int ageSeconds) {
        // A time of 0 counts as no fix, and a negative age is refused like a stale one.
        if (location == null || !location.hasSpeed() || location.getTime() == 0
                || ageSeconds < 0 || ageSeconds > LocationManagerHelper.MIN_FRESHNESS_SEC) {
            return new DataActivity("Unknown", 0);
        }
        float speed = location.getSpeed();
        String activity;
        // The bounds are exclusive: exactly 0.5 m/s is Walking, and exactly 8 m/s is In Vehicle.
        if (speed < STILL_MAX_SPEED)
            activity = "Still";
        else if (speed < WALKING_MAX_SPEED)
            activity = "Walking";
        else if (speed < RUNNING_MAX_SPEED)
            activity = "Running";
        else if (speed < BICYCLE_MAX_SPEED)
            activity = "On Bicycle";
        else
            activity = "In Vehicle";
        // Integer arithmetic: an age of a third of the limit gives 100 - 33 = 67, and the limit
        // itself gives 0, so the range is 0 to 100.
        int accuracy = 100 - (100 * ageSeconds) / LocationManagerHelper.MIN_FRESHNESS_SEC;
        return new DataActivity(activity, accuracy);
    }
}
