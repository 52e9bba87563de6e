/*
 * Turns each alarm broadcast into a start of MeasurementsService, whose onStartCommand runs one
 * automated noise sensing pass. The intent's contents are ignored.
 */
package fr.inria.mimove.quantifiedself.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fr.inria.mimove.quantifiedself.services.MeasurementsService;

public class SoundAlarmReceiver extends BroadcastReceiver {

    private final static String Tag = "SoundAlarmReceiver";

    public SoundAlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        /* Trigger a new recording by starting the measurements service */
        Intent newIntent = new Intent(context, MeasurementsService.class);
        context.startService(newIntent);
    }
}
