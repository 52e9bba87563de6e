/*
 * On each alarm, wakes every thread waiting on the shared ExperimentView.triggerSensing monitor so
 * that the next noise sample can start.
 */
package fr.inria.mimove.quantifiedself.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fr.inria.mimove.quantifiedself.features.journey.ui.ExperimentView;

public class ExperimentAlarmReceiver  extends BroadcastReceiver {
    private final static String Tag = "ExperimentAlarmReceiver";

    public ExperimentAlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Notify to start noise sampling
        synchronized (ExperimentView.triggerSensing) {
            // notifyAll needs the monitor to be held, otherwise it throws
            // IllegalMonitorStateException.
            ExperimentView.triggerSensing.notifyAll();
        }
    }
}
