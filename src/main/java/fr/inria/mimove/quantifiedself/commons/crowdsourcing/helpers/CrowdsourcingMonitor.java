package fr.inria.mimove.quantifiedself.commons.crowdsourcing.helpers;

import android.util.Log;

import com.dalrebex.crowdsource.core.GoFlowManagerCallback;
import com.dalrebex.incentive.core.IncentiveCallback;

/**
 * Follows the state of the link to the crowdsourcing platform and logs each change.
 */
public class CrowdsourcingMonitor implements GoFlowManagerCallback {

    private static final String Tag = "CrowdsourcingMonitor";

    public enum State {
        DISABLED, PENDING, ENABLED
    }

    /**
     * Starts DISABLED until the first callback. volatile makes a state set on a callback thread
     * visible to getState on any thread.
     */
    private volatile State state = State.DISABLED;

    @Override
    public void crowdsourcingNetworkPending() {
        state = State.PENDING;
        Log.d(Tag, "crowdsourcing waits for the network");
    }

    @Override
    public void crowdsourcingEnabled() {
        state = State.ENABLED;
        Log.d(Tag, "crowdsourcing enabled");
    }

    @Override
    public void crowdsourcingDisabled() {
        state = State.DISABLED;
        Log.d(Tag, "crowdsourcing disabled");
    }

    /**
     * No incentive type is used by the app, so there is no incentive callback.
     */
    @Override
    public IncentiveCallback getIncentiveCallback() {
        return null;
    }

    public State getState() {
        return state;
    }
}
