// Stand-in for Google Play services' LocationRequest (not served on Maven Central): how often and
// how precisely fixes are wanted.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long fastestInterval = 600000;
    private boolean fastestSet;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    /** Unless set on its own, the fastest interval follows at a sixth of this one. */
    public LocationRequest setInterval(long millis) {
        if (!fastestSet) {
            // The interval itself is not kept, unlike the library's LocationRequest; only the
            // fastest interval reaches LocationManager.
            fastestInterval = millis / 6;
        }
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        fastestSet = true;
        return this;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }
}
