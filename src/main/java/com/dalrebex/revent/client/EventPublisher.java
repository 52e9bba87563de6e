/*
 * Declares a client contract for publishing byte payloads under a routing key on behalf of a user
 * and publisher id, starting and stopping publishers by id, and terminating, each able to throw
 * GoFlowException.
 */
package com.dalrebex.revent.client;

import com.dalrebex.crowdsource.core.GoFlowException;

public interface EventPublisher
{
	void publishEvent(long userId, String publisherId, String routingKey, byte[] data, CallbackPublisher callback) throws GoFlowException;
	
	void publishEventServer(long userId, String publisherId, String routingKey, byte[] data, CallbackPublisher callback) throws GoFlowException;
		
	void startPublisher(String publisherId) throws GoFlowException;
	
	void stopPublisher(String publisherId) throws GoFlowException;

	void terminate() throws GoFlowException;
}
