/*
 * Push callback for crowd-sourced activity data that only logs how each push ends. A failure is
 * logged at error level, and a success or delay at debug level, each with the event id it
 * receives.
 */
package fr.inria.mimove.quantifiedself.commons.crowdsourcing.helpers;

import android.util.Log;

import com.dalrebex.crowdsource.core.GoFlowPushCallback;

import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.CSActivityData;

public class CSActivityDataPushCallback implements GoFlowPushCallback<CSActivityData> {


    private static final String Tag = "CSActivityDataPushCallback";

    public CSActivityDataPushCallback() {

    }

    @Override
    public void failedPush(long eventId) {
        Log.e(Tag, "Push failed: " + eventId);
    }

    @Override
    public void successPush(long eventId) {
        Log.d(Tag, "Push succeeded: " + eventId);

    }

    @Override
    public void delayedPush(final long eventId) {
        Log.d(Tag, "Push delayed: " + eventId);

    }

}
