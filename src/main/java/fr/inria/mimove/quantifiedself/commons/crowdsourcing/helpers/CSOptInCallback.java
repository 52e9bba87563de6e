package fr.inria.mimove.quantifiedself.commons.crowdsourcing.helpers;

import com.dalrebex.crowdsource.core.GoFlowPushCallback;
import com.dalrebex.crowdsource.core.GoFlowPushTask;

import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.CSOptIn;

/**
 * Push callback for the opt-in value that lets go of its push task once the push ends, whether it
 * succeeded or failed. The task is not terminated: its publisher is shared with later pushes.
 */
public class CSOptInCallback implements GoFlowPushCallback<CSOptIn> {


    private static final String Tag = "CSOptInPushCallback";
    private GoFlowPushTask<CSOptIn> pushTask = null;

    @Override
    public void failedPush(long eventId) {

        if(this.pushTask != null) {
            this.pushTask = null;
        }
    }

    @Override
    public void successPush(long eventId) {
        if(this.pushTask != null) {
            this.pushTask = null;
        }
    }

    /**
     * Delayed pushes keep the task alive so it can still complete.
     */
    @Override
    public void delayedPush(final long eventId) {
    }

    public void setTask(GoFlowPushTask<CSOptIn> pushTask) {
        this.pushTask = pushTask;
    }
}
