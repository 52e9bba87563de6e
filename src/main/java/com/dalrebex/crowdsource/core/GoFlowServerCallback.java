/*
 * Receives the result of an asynchronous server fetch, as an object array, or a failure signal.
 */
package com.dalrebex.crowdsource.core;

import com.dalrebex.crowdsource.data.GoFlowData;

/**
 * 
 * 
 * @param <D>
 *            Crowdsourced data class
 */
public interface GoFlowServerCallback<D extends GoFlowData> {
	public void successServer(Object[] result);
	public void failedServer();
}
