/*
 * Keeps one lazily created analytics tracker, configured from an XML resource, and sends event,
 * screen-view and exception hits through it. Each send method first creates the tracker from the
 * given context when none exists yet. getDefaultTracker is synchronized, so concurrent first calls
 * build only one tracker.
 */
package fr.inria.mimove.quantifiedself.commons.utils;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

import fr.inria.mimove.quantifiedself.R;

public final class AnalyticsUtils {

    private static Tracker mAppTracker;

	synchronized public static Tracker getDefaultTracker(Context context) {
        if (mAppTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            mAppTracker = analytics.newTracker(R.xml.app_tracker);
        }
        return mAppTracker;
    }

	/**
	 * Forces creation of the shared tracker from this context.
	 */
	public static void initializeWithContext(Context context) {
		mAppTracker = getDefaultTracker(context);
	}

	public static void sendEventStatistic(Context context, String category, String action, String label) {
		if (mAppTracker == null) initializeWithContext(context);
		mAppTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action)
				.setLabel(label).build());
	}

	public static void sendScreenStatistic(Context context, String screenName) {
		if (mAppTracker == null) initializeWithContext(context);
		// The screen name is set on the shared tracker before the hit, so later hits keep it.
		mAppTracker.setScreenName(screenName);
		mAppTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * Unlike the others this is an instance method; null exceptions are ignored, and the
	 * description comes from the current thread name and the exception, sent as non-fatal.
	 */
	public void sendExceptionStatistic(Context context, Exception e) {
		if (e == null) return;
		if (mAppTracker == null) initializeWithContext(context);
		mAppTracker.send(new HitBuilders.ExceptionBuilder()
				.setDescription(new StandardExceptionParser(context, null)
				.getDescription(Thread.currentThread().getName(), e))
				.setFatal(false)
				.build());
	}
}
