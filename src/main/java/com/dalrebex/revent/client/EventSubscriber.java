/*
 * Contract for an event subscriber: register or unregister a callback per channel id and topic,
 * and terminate the subscriber.
 */
package com.dalrebex.revent.client;

import com.dalrebex.crowdsource.core.GoFlowException;

public interface EventSubscriber 
{
	public abstract void terminate() throws GoFlowException;
	
	public abstract void registerSubscriber(String channelId, String topic, CallbackSubscriber subscriber) throws GoFlowException;

	public abstract void unregisterSubscriber(String channelId, String topic) throws GoFlowException;

}
