/*
 * Decides whether a given hour of the day falls inside the user's sleeping or working window. The
 * bounds are read from default shared preferences, through the application context that
 * MeasurementManager exposes. Both methods parse only the hour part of each bound and substitute
 * Constants fallbacks when parsing fails. Each window includes both of its bounds and wraps past
 * midnight when its start is later than its end. Working bounds are stored as resource names and
 * are resolved to string resources before parsing.
 */
package fr.inria.mimove.quantifiedself.commons.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import fr.inria.mimove.quantifiedself.app.Constants;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;

public class User {

    private static final String Tag = "User";

    private static final String SleepStart = "SleepStart";
    private static final String SleepEnd = "SleepEnd";
    private static final String WorkStart = "WorkStart";
    private static final String WorkEnd = "WorkEnd";

    public static boolean isSleeping(View view, int hour) {

        // The returned instance is discarded; getInstance runs before the static context is read.
        MeasurementManager.getInstance();
        Context mContext = MeasurementManager.get_application_context();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);


        String sStart, sEnd;
        // Preferences hold "H:M" strings; only the hour is used. Defaults give a 0..8 window.
        sStart = prefs.getString(SleepStart, "0");
        sEnd = prefs.getString(SleepEnd, "8");


        int tmpS = 0;
        try {
            // A stored "23:30" gives 23; a value that does not parse falls back to the constant
            // below.
            tmpS = Integer.parseInt(sStart.split(":")[0]);
        } catch (Exception e) {
            tmpS = Constants.sleepingStartTimeFallback;
            Log.e(Tag, "Exception in converting sleeping time" + e.getMessage());
        }
        int tmpE = 0;
        try {
            tmpE = Integer.parseInt(sEnd.split(":")[0]);
        } catch (Exception e) {
            tmpE = Constants.sleepingEndTimeFallback;
            Log.e(Tag, "Exception in converting sleeping time" + e.getMessage());
        }

        // A start later than the end means the window crosses midnight: with 22 and 7, hours 22,
        // 23 and 0 through 7 are inside, while 12 is not. Both bounds count as inside, so with the
        // 0..8 defaults hour 8 returns true.
        if (tmpS <= tmpE) {
            if (hour >= tmpS && hour <= tmpE)
                return true;
            else
                return false;
        } else {
            if (hour >= tmpS || hour <= tmpE)
                return true;
            else
                return false;
        }
    }

    public static boolean isWorking(View view, int hour) {
        MeasurementManager.getInstance();
        Context mContext = MeasurementManager.get_application_context();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        String sStart, sEnd;
        // Stored values are names of string resources holding "HH:mm" times
        sStart = prefs.getString(WorkStart, "work_start_3");
        sEnd = prefs.getString(WorkEnd, "work_end_3");

        // getIdentifier maps the stored name to a string resource id in this app's package, and
        // the time text is then read through the view's resources.
        int i_start = mContext.getResources().getIdentifier(sStart, "string",
                mContext.getPackageName());
        int i_end = mContext.getResources().getIdentifier(sEnd, "string",
                mContext.getPackageName());

        String date_start = view.getResources().getString(i_start);
        String date_end = view.getResources().getString(i_end);

        int tmpS = 0;
        try {
            String[] as_start = date_start.split(":");
            tmpS = Integer.valueOf(as_start[0]);
        } catch (Exception e) {
            tmpS = Constants.workingStartTimeFallback;
            Log.e(Tag, "Exception in converting working time" + e.getMessage());
        }
        int tmpE = 0;
        try {
            String[] as_end = date_end.split(":");
            tmpE = Integer.valueOf(as_end[0]);
        } catch (Exception e) {
            tmpE = Constants.workingEndTimeFallback;
            Log.e(Tag, "Exception in converting working time" + e.getMessage());
        }

        if (tmpS <= tmpE) {
            if (hour >= tmpS && hour <= tmpE)
                return true;
            else
                return false;
        } else {
            if (hour >= tmpS || hour <= tmpE)
                return true;
            else
                return false;
        }

    }
}
