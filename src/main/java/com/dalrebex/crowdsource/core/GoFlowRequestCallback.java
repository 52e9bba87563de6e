/*
 * Receives results for a GoFlowRequestTask: a decoded request or responses with a more-events
 * flag, a failure, or which of the location and value CLASS_VERSION checks passed.
 */
package com.dalrebex.crowdsource.core;

import com.dalrebex.crowdsource.data.GoFlowData;
import com.dalrebex.crowdsource.data.GoFlowRequest;

import java.util.List;

/**
 * 
 * 
 * @param <D>
 *            Crowdsourced data class
 * @param <R>
 *            Crowdsourcing request class 
 */
public interface GoFlowRequestCallback<D extends GoFlowData, R extends GoFlowRequest> {
	public void receiveRequest(R request, boolean moreInfo);
	public void updatePull(List<D> result, boolean moreInfo);
	public void failedPull();
	public void invalidVersion(boolean locationClassVersionOk, boolean crowdSourcedValueClassVersionOk);
}
