package com.dalrebex.crowdsource.core;

import com.dalrebex.crowdsource.data.GoFlowData;

/**
 * Per-data push outcome. Each method receives one data id; delayed means the data is still held
 * locally.
 */
public interface GoFlowPushCallback<D extends GoFlowData> {

	/**
	 * 
	 * The success callback method when the push was actually pushed successfully
	 * 
	 * @param dataid, identifiers of the data that where successfully pushed
	 */
	public void successPush(long dataid);
	
	/**
	 * 
	 * The failure callback method when the push was failed
	 * 
	 * @param dataid, identifiers of the data that could not be pushed
	 */
	public void failedPush(long dataid);

	/**
	 * 
	 * Some data could not be pushed from the cache
	 * 
	 * @param dataid, identifiers of the data that have not been pushed (locally to the lib)
	 */
	public void delayedPush(long dataid);
	
}
