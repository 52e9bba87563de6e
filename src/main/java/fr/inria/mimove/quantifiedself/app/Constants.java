package fr.inria.mimove.quantifiedself.app;

/**
 * Application-wide constants: periods and durations in milliseconds, noise thresholds in dB(A),
 * AQI thresholds on the 0-100 scale, notification and request ids.
 */
public class Constants {

    /**
     * Noise categories, from the quietest. The names are stored in preferences and read back with
     * valueOf, so they must not be renamed.
     */
    public enum NOISE_TYPE {
        QUIET, NORMAL, LOUD, VERY_LOUD, EXTREME
    }

    /**
     * Period a noise value is averaged over; each one has its own thresholds.
     */
    public enum AVERAGE_TYPE {
        INSTANT, HOURLY, DAILY
    }

    // Durations and periods (ms)
    public static final long SPLASH_TIME = 2000;
    public static final long TIME_TO_SHOW_FIRST_START_DIALOG = 1000;
    // Repeating alarms: noise every 15 minutes, air quality (hourly data) every hour.
    public static final long AUTOMATIC_SENSING_PERIOD = 15 * 60 * 1000;
    /**
     * The products are computed as int before widening to long. A period beyond about 24.8 days
     * needs an L suffix to avoid overflow.
     */
    public static final long AIR_AUTOMATIC_SENSING_PERIOD = 60 * 60 * 1000;
    public static final long SENSING_DURATION_DEFAULT = 5000;
    public static final long PHOTO_SENSING_DURATION = 1000;

    public static final int DEFAULT_REMEASURE_COUNTER = 0;
    public static final int NUMBER_OF_MEASUREMENTS_TO_LOAD = 20;

    // Hours used when the stored sleeping or working hours cannot be parsed.
    public static final int sleepingStartTimeFallback = 0;
    /**
     * Whole hours on a 24-hour clock: sleep runs 0 to 8, work runs 9 to 18.
     */
    public static final int sleepingEndTimeFallback = 8;
    public static final int workingStartTimeFallback = 9;
    public static final int workingEndTimeFallback = 18;

    // Notification ids, and the request code of the noise source notification (the alarms use
    // 8000, 8002 to 8005).
    public static final int noiseSourceNotificationID = 1;
    public static final int stoppedJourneyNotificationID = 2;
    /**
     * 8001 lies between the alarm codes 8000 and 8002 to 8005. A new request code must avoid that
     * whole range.
     */
    public static final int noiseSourceIntentRequestID = 8001;

    // Journey line on the map (opaque blue)
    public static final int COLOR_PATH = 0xFF1E88E5;
    public static final boolean DISPLAY_PATH_ARC = true;

    // Battery level (%) above which automatic sensing runs in power save mode when not charging.
    public static final float POWER_SAVE_BATTERY_LEVEL_THRESHOLD = 30f;

    // Noise bands [T1, T2, T3, T4] in dB(A): QUIET below T1, NORMAL, LOUD, VERY_LOUD, EXTREME from
    // T4.
    public static final float NOISE_THRESHOLD_1_INSTANT = 45f;
    public static final float NOISE_THRESHOLD_2_INSTANT = 55f;
    public static final float NOISE_THRESHOLD_3_INSTANT = 65f;
    public static final float NOISE_THRESHOLD_4_INSTANT = 80f;

    /**
     * The hourly bands match the instant ones except T4, which is 75 instead of 80.
     */
    public static final float NOISE_THRESHOLD_1_HOUR = 45f;
    public static final float NOISE_THRESHOLD_2_HOUR = 55f;
    public static final float NOISE_THRESHOLD_3_HOUR = 65f;
    public static final float NOISE_THRESHOLD_4_HOUR = 75f;

    /**
     * Each daily threshold is 5 dB below the hourly one. Every set must stay ascending, T1 < T2 <
     * T3 < T4.
     */
    public static final float NOISE_THRESHOLD_1_DAY = 40f;
    public static final float NOISE_THRESHOLD_2_DAY = 50f;
    public static final float NOISE_THRESHOLD_3_DAY = 60f;
    public static final float NOISE_THRESHOLD_4_DAY = 70f;

    // AQI bands, the same as the labels of ApplicationUtils.getAirStringFromLevel.
    public static final float AQI_THRESHOLD_1 = 20f;
    public static final float AQI_THRESHOLD_2 = 40f;
    public static final float AQI_THRESHOLD_3 = 60f;
    public static final float AQI_THRESHOLD_4 = 80f;

    /**
     * These equal the general AQI bands, but they are separate constants, so changing one set
     * leaves the other as it is.
     */
    public static final float AQI_THRESHOLD_1_INSTANT = 20f;
    public static final float AQI_THRESHOLD_2_INSTANT = 40f;
    public static final float AQI_THRESHOLD_3_INSTANT = 60f;
    public static final float AQI_THRESHOLD_4_INSTANT = 80f;

    // Limit lines of the bar graphs (y axis 0-100): where the two worst categories start.
    public static final float HOURLY_THRESHOLD_NOISE = NOISE_THRESHOLD_3_HOUR;
    public static final float DAILY_THRESHOLD_NOISE = NOISE_THRESHOLD_3_DAY;
    /**
     * Follows AQI_THRESHOLD_3, which is 60.
     */
    public static final float HOURLY_THRESHOLD_IQA = AQI_THRESHOLD_3;
}
