// Stand-in for Google Analytics for Android (not served on Maven Central): hands out trackers
// that log their hits instead of sending them.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The configuration resource only names the tracker in the log. */
    public Tracker newTracker(int configResId) {
        return new Tracker("tracker-" + configResId);
    }
}
