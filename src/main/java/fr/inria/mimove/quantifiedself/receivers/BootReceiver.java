/*
 * After the device finishes booting, recreates the two repeating automatic-sensing alarms, but
 * only when the "automatic_sensing" preference is true. One alarm fires SoundAlarmReceiver and the
 * other fires AirAlarmReceiver, each at its own period from Constants.
 */
package fr.inria.mimove.quantifiedself.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import fr.inria.mimove.quantifiedself.app.Constants;

public class BootReceiver
        extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The preference defaults to false, so no alarms are scheduled unless the user has
            // turned sensing on.
            if (prefs.getBoolean("automatic_sensing", false)) {

                Intent controlIntent = new Intent(context, SoundAlarmReceiver.class);
                // The request codes 8000 and 8005 keep the two PendingIntents distinct. Cancelling
                // either alarm needs a PendingIntent with the same code and target class.
                PendingIntent pendingRepeatingIntent = PendingIntent.getBroadcast(context, 8000, controlIntent, 0);
                Intent airControlIntent = new Intent(context, AirAlarmReceiver.class);
                PendingIntent pendingAirRepeatingIntent = PendingIntent.getBroadcast(context, 8005, airControlIntent, 0);

                AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // Both alarms start at the current time, so they fire almost at once. RTC_WAKEUP
                // wakes the device on each tick.
                alarms.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), Constants.AUTOMATIC_SENSING_PERIOD, pendingRepeatingIntent);
                alarms.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), Constants.AIR_AUTOMATIC_SENSING_PERIOD, pendingAirRepeatingIntent);
            }
        }
    }
}
