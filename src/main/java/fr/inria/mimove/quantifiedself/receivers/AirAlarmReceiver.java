/*
 * Turns each alarm broadcast into a start of AirMeasurementService, so one alarm tick gives one
 * air measurement request. The intent's contents are ignored.
 */
package fr.inria.mimove.quantifiedself.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fr.inria.mimove.quantifiedself.services.AirMeasurementService;

public class AirAlarmReceiver extends BroadcastReceiver {

    private final static String Tag = "AirAlarmReceiver";

    public AirAlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        /* Trigger a new air measurement by starting the service */
        Intent newIntent = new Intent(context, AirMeasurementService.class);
        context.startService(newIntent);
    }
}
