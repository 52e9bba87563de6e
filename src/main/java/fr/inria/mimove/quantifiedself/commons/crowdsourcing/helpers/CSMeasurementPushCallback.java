package fr.inria.mimove.quantifiedself.commons.crowdsourcing.helpers;

import android.util.Log;

import com.dalrebex.crowdsource.core.GoFlowPushCallback;
import com.dalrebex.crowdsource.core.GoFlowPushTask;

import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.CSMeasurement;

/**
 * Push callback for measurements; it only logs the outcome. The task is never terminated here,
 * since its publisher is shared with later pushes.
 */
public class CSMeasurementPushCallback implements GoFlowPushCallback<CSMeasurement> {

    private static final String Tag = "CSMeasurementPushCallback";
    /**
     * Stored only; nothing here calls the task.
     */
    private GoFlowPushTask<CSMeasurement> _pushTaskMeasurement = null;

    @Override
    public void successPush(long eventId) {
        Log.d(Tag, "Push succeeded: " + eventId);
    }

    @Override
    public void failedPush(long eventId) {
        // A failed push is only logged; nothing is retried from here.
        Log.e(Tag, "Push failed: " + eventId);
    }

    /**
     * The measurement stays in the library's local store and is sent again by a later flush.
     */
    @Override
    public void delayedPush(long eventId) {
        Log.d(Tag, "Push delayed: " + eventId);
    }

    /**
     * Replacing the reference neither stops nor releases the earlier task.
     */
    public void setTask(GoFlowPushTask<CSMeasurement> pushTaskMeasurement) {
        _pushTaskMeasurement = pushTaskMeasurement;
    }
}
