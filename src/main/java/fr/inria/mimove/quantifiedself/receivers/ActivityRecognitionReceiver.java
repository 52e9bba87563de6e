/*
 * Only writes a debug log line for each broadcast it receives; it reads nothing from the intent
 * and starts no work.
 */
package fr.inria.mimove.quantifiedself.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ActivityRecognitionReceiver extends BroadcastReceiver {

    private final static String Tag = "ActivityRecognitionReceiver";

    public ActivityRecognitionReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(Tag, "onReceive");
    }
}
