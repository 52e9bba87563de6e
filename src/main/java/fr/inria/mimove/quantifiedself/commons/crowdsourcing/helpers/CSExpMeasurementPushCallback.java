/*
 * Push callback for measurements sent in a continuous run that links push event ids to measurement
 * ids. The sender records each pair through setIdMap right after sendData returns the event id, so
 * successPush can log which measurement went out. Failures and delays log only the event id.
 */
package fr.inria.mimove.quantifiedself.commons.crowdsourcing.helpers;

import android.util.Log;

import com.dalrebex.crowdsource.core.GoFlowPushCallback;
import com.dalrebex.crowdsource.core.GoFlowPushTask;

import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.CSMeasurement;

import java.util.HashMap;

public class CSExpMeasurementPushCallback implements GoFlowPushCallback<CSMeasurement> {


    private static final String Tag = "CSExpMeasurementPushCallback";
    private GoFlowPushTask<CSMeasurement> pushTaskMeasurment = null;
    private HashMap<Long,Long> experimentItemsMap = new HashMap<>();
    private int logSentCounter = 0;
    private int logRequestCounter = 0;

    /**
     * Keys are event ids returned by sendData; a second put for the same event id replaces the
     * earlier measurement id.
     */
    public void setIdMap(Long eventId, Long exp_meas_id){
        Log.d(Tag,"sent datato goflow with id " +eventId);
        experimentItemsMap.put(eventId,exp_meas_id);
    }



    public CSExpMeasurementPushCallback() {

    }

    public void setTask(GoFlowPushTask<CSMeasurement> pPushTaskMeasurmentContinuous) {
        this.pushTaskMeasurment = pPushTaskMeasurmentContinuous;
    }

    @Override
    public void failedPush(long eventId) {
        Log.e(Tag, "Push failed: " + eventId);
    }

    @Override
    public void successPush(long eventId) {
        // An event id never passed to setIdMap logs as null, since HashMap.get returns null for a
        // missing key.
        Log.d(Tag, "Network push succeeded for entry " +experimentItemsMap.get(eventId) );

    }

    @Override
    public void delayedPush(final long eventId) {
        Log.d(Tag, "Push delayed: " + eventId);


    }

}
