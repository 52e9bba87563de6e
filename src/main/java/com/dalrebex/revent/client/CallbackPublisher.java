package com.dalrebex.revent.client;

/**
 * Callbacks reporting whether a published event reached the agent.
 */
public interface CallbackPublisher {
	/**
	 * Event has been received by the agent
	 * 
	 * Be careful: running time of this method must be short!
	 * 
	 */
	void eventPublicatonSucceeded();
	
	void eventPublicatonFailed();	
}
