package com.dalrebex.revent.client;

/**
 * Receives events from monitored polled messages, one call per new message.
 */
public interface CallbackSubscriber {
	/**
	 * Callback method for event notification
	 * 
	 * Polleable messages received by the user are monitored, and for each new
	 * message, this method is called. Running time of this method must be
	 * fast!
	 * 
	 * The timeMillis value serves to synchronize or order events; Ideally, you
	 * should compare it to the current time
	 * 
	 * @param appId
	 *            The application ID who generated the event
	 * @param eventName
	 *            Class of the event (eg: motion, camera, checkin, presence)
	 * @param timeMillis
	 *            Number of milliseconds since January 1st, 1970.
	 * @param localItem 
	 * 			  True if event is from local daemon
	 * @param null_terminated_data
	 *            Data attached to the event
	 */
	public void eventPublished(String appId, String eventName, long timeMillis, boolean localItem,
			byte null_terminated_data[]);
}
