/*
 * Receives events for registered channel and topic pairs from a RabbitMQ queue and hands each to
 * its callback. The constructor checks its inputs and logs in. initConnection then fetches the
 * queue name from event/subscriberInit and opens the broker connection, and a ReadLoop thread
 * starts consuming that queue. registerSubscriber and unregisterSubscriber post to the service and
 * keep callbackMap, channels and subscriptionParts in step under the key channelId_topic. After a
 * connection shutdown, Monitor reconnects and starts a new ReadLoop on the same queue. After a
 * cancelled consumer or failed basicConsume, RestartSubscriber fetches a queue again and
 * re-registers every cached pair.
 */
package com.dalrebex.revent.client;

import com.dalrebex.crowdsource.core.GoFlowException;
import com.dalrebex.revent.core.JEventMessage;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.ConsumerCancelledException;
import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.SSLContext;

public class EventSubscriberClient extends EventClient implements EventSubscriber
{
	private Channel channel;
	private Connection connection;
	/**
	 * Construction time in milliseconds as text; identifies this client in every service request.
	 */
	private String clientId = "" + System.currentTimeMillis();
	boolean durable = false;
	boolean exclusive = false;
	boolean autoDelete = true;
	Map<String, Object> arguments = null;
	private String sourceId;
	/**
	 * Queue that ReadLoop consumes; set by initConnection and again by RestartSubscriber.
	 */
	private String subscriberRcvQueue = "";
	/**
	 * Read by the ReadLoop thread and changed by callers; get, put and remove lock the map.
	 */
	private HashMap<String, CallbackSubscriber> callbackMap;
	/**
	 * Loop flag of ReadLoop; set true by each new ReadLoop and cleared by terminate or by the
	 * loop's own error handling.
	 */
	private boolean doConsume= true;
	/**
	 * Cleared by terminate so Monitor stops reconnecting and a failed basicConsume starts no
	 * RestartSubscriber.
	 */
	private boolean doRestart= true;
	/**
	 * Keys "channelId_topic" in registration order, replayed by RestartSubscriber; a key
	 * registered twice is stored twice.
	 */
	Vector<String> channels = new Vector<String>();
	/**
	 * Original channelId and topic per key, so a restart sends the exact pair without splitting
	 * the key.
	 */
	private Hashtable<String, String[]> subscriptionParts = new Hashtable<String, String[]>();
	private ConnectionFactory factory;
	private Monitor connectionMonitor;
	long start = System.currentTimeMillis();

	private static final boolean USE_PROTOBUF = false;
	
	/**
	 * ReadLoop starts last because its run method needs callbackMap, the channel and the queue
	 * name set up first.
	 */
	public EventSubscriberClient(String sourceId, final String serverUrl, String appId, String user, String pwd) throws GoFlowException
	{
		super(serverUrl);
		if(appId == null || appId.equals("") || !validId(appId))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (appid must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + appId);
		if(user == null || user.equals(""))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (user): null or empty");
		if(pwd == null || pwd.equals(""))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (pwd): null or empty");
		this.sourceId = sourceId;
		this.appId = appId;
		this.user = user;
		this.pwd = pwd;
		callbackMap = new HashMap<String, CallbackSubscriber>();
		try 
		{
			loginUser(user, pwd, appId);
		} 
		catch (Exception e)
		{
			throw new GoFlowException(GoFlowException.LOGIN_ERROR, "Unable to log in");
		}
		
		//init connection to rabbitmq service
		if(initConnection() == false)
			throw new GoFlowException(GoFlowException.NETWORK_ERROR, "Cannot init connection to rmq");
		//start callback thread
		new ReadLoop().start();
	}
	
	@Override
	public void terminate() throws GoFlowException
	{
		// Both flags are cleared before the closes below. Closing the connection fires Monitor,
		// and the closed channel makes a waiting nextDelivery throw, which ends ReadLoop.
		doRestart=false;
		doConsume = false;
		JsonObject jObj = new JsonObject();
		jObj.addProperty("sourceId", sourceId);
		jObj.addProperty("clientId", clientId);
		String content = null;
		content = sendJsonPostRequest("event/subscriberTerminate", jObj.toString());
		if(content == null)
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to terminate subscriber");
		try
		{
			channel.close();
		}
		catch(Exception e)
		{
			//do nothing
		}
		try
		{
			connection.close();
		}
		catch(Exception e)
		{
			//do nothing
		}
	}

	@Override
	public void registerSubscriber(String channelId, String topic, CallbackSubscriber callbackSub) throws GoFlowException
	{
		if(channelId == null || channelId.equals("") || !validId(channelId))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (channelId must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + channelId);
		if(topic == null || topic.equals("") || !validId(topic))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (topic must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + topic);
		if(callbackSub == null)
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (callback):" + callbackSub);
		// Channel "chan1" and topic "temp" give "chan1_temp"; ReadLoop rebuilds the key the same
		// way from each message.
		String key = channelId + "_" + topic;
		// A second registration for a key only prints a notice: the service is still called, the
		// new callback replaces the old one, and the key is cached again.
		if(callbackMap.containsKey(key))
			System.out.println("Hashmap limitation: only one callback per request type");
		JsonObject jObj = new JsonObject();
		jObj.addProperty("channelId",channelId);
		jObj.addProperty("topic",topic);
		jObj.addProperty("sourceId", sourceId);
		jObj.addProperty("clientId", clientId);
		String content = null;
		content = sendJsonPostRequest("event/subscriberRegister", jObj.toString());
		if(content == null)
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to register subscriber to exchange ");

		//cache channel
		channels.add(key);
		// Local caches change only after the service has accepted the registration.
		subscriptionParts.put(key, new String[]{channelId, topic});
		synchronized(callbackMap)
		{
			callbackMap.put(key, callbackSub);
		}
	}

	@Override
	public void unregisterSubscriber(String channelId, String topic) throws GoFlowException
	{
		if(channelId == null || channelId.equals("") || !validId(channelId))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (channelId must contain 4-30 characters a-z A-Z 0-9 _ + : -): " + channelId);
		if(topic == null || topic.equals("") || !validId(topic))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (topic must contain 4-30 characters a-z A-Z 0-9 _ + : -): " + topic);
		String key = channelId + "_" + topic;
		// Unknown keys fail here, before any request reaches the service.
		if(callbackMap.containsKey(key) == false)
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Callback not registered for key " + key);
		JsonObject jObj = new JsonObject();
		jObj.addProperty("channelId", channelId);
		jObj.addProperty("topic", topic);
		jObj.addProperty("sourceId", sourceId);
		jObj.addProperty("clientId", clientId);
		String content = null;
		content = sendJsonPostRequest("event/subscriberUnregister", jObj.toString());
		if(content == null)
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to unregister subscriber for channel " + channelId + " and topic ");

		//remove channel from cache
		channels.remove(key);
		subscriptionParts.remove(key);

		//delete callback
		synchronized(callbackMap)
		{
			callbackMap.remove(key);
		}
	}


	/**
	 * Fetches the queue name, then builds the factory from rmqServerUrl (user info as
	 * name:password, path as vhost, https for TLS) and opens the connection and channel; returns
	 * true or throws.
	 */
	private synchronized boolean initConnection() throws GoFlowException
	{
		//open connection to server
		String params = "?clientId=" + clientId + "&sourceId=" + sourceId;
		String content = sendGetRequest("event/subscriberInit", params);
		Map<String,String>result = gson.fromJson(content, new TypeToken<Map<String, String>>(){}.getType());
		subscriberRcvQueue = result.get("result");
		if(subscriberRcvQueue == null)
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "unable to init subscriber");
		
		//open connection and channel to the rabbitmq service
		try 
		{
			factory = new ConnectionFactory();
			URL url = new URL(rmqServerUrl);
			String[] subStr = url.getUserInfo().split(":");
			factory.setHost(url.getHost());
			factory.setPort(url.getPort());
			factory.setUsername(subStr[0]);
			factory.setPassword(subStr[1]);
			factory.setRequestedHeartbeat(heartbeats);
			String vhost = url.getPath().substring(1);//remove slash in front
			factory.setVirtualHost(vhost);
			if(url.getProtocol().equals("https"))
				factory.useSslProtocol(SSLContext.getDefault());
		} 
		catch (Exception e) 
		{
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "invalid url");
		}
		
		try 
		{
			connectionMonitor = new EventSubscriberClient.Monitor();
			connection = factory.newConnection();
			connection.addShutdownListener(connectionMonitor);
			channel = connection.createChannel();
		} 
		catch (Exception e) 
		{
			throw new GoFlowException(GoFlowException.NETWORK_ERROR, "cannot create channel " + e.getMessage());
		}
		return true;
	}
	

	private class ReadLoop extends Thread
	{
		@Override
		public void run()
		{
			doConsume = true;
			// autoAck true in basicConsume counts each message as acknowledged once delivered, so
			// one whose callback fails is not redelivered.
			QueueingConsumer consumer = new QueueingConsumer(channel);
			try
			{
				channel.basicConsume(subscriberRcvQueue, true, consumer);
			}
			catch(IOException ioe)
			{
				// The loop below is then skipped; unless terminate ran, RestartSubscriber takes
				// over from this thread.
				doConsume = false;
				ioe.printStackTrace();
				if(doRestart)
					new RestartSubscriber().start();
			}
	       while(doConsume)
	       {
	    	   	try
	    	   	{
		            // Blocks until a delivery arrives or the consumer is shut down or cancelled.
		            QueueingConsumer.Delivery delivery = consumer.nextDelivery();
		            // get body on subscriber queue
		            byte[] body = delivery.getBody();
	    			JEventMessage jaMsg = null;
	    			try
	    			{
	    				// Body decoded with the platform default charset; a message that does not
	    				// parse leaves jaMsg null and is dropped.
	    				jaMsg = gson.fromJson(new String(body), JEventMessage.class);
	    			}
	    			catch(Exception e)
	    			{
	    				//deserialization problem
	    			}
	    			if(jaMsg != null)
	    			{
		        		try
		            	{
		            		String key = jaMsg.getChannel() + "_" + jaMsg.getTopic();
		            		CallbackSubscriber callbackSub;
		            		synchronized(callbackMap)
		            		{
		            			// Lookup under the map lock; with no callback for the key the
		            			// message is dropped.
		            			callbackSub = callbackMap.get(key);
		            		}
		            		if(callbackSub != null)
		            		{
			            		// isMine is true when the message carries this client's sourceId.
			            		// A missing sourceId or content, or an exception from the
			            		// callback, is swallowed so the loop continues.
			            		boolean isMine = jaMsg.getSourceId().equals(sourceId);
			            		callbackSub.eventPublished(jaMsg.getChannel(), jaMsg.getTopic(), jaMsg.getRequestId(), isMine, jaMsg.getContent().getBytes());
		            		}
		            	}
		            	catch(Exception e)
		            	{
		            		//do nothing
		            	}
	    			}

	    	   	}
	    	   	catch(ShutdownSignalException sse)
	    	   	{
	    	   		// No restart here, since a connection shutdown is handled by Monitor, which
	    	   		// starts a new ReadLoop.
	    	   		doConsume = false;
	    	   	}	
	    	   	catch(ConsumerCancelledException cce)
	    	   	{
	    	   		doConsume = false;
	    	   		RestartSubscriber restart = new RestartSubscriber(); 
	    	   		restart.start();
	    	   	}
	    	   	catch(InterruptedException ie)
	    	   	{
	    	   		doConsume = false;
	    	   	}
	       }
		}
	}
	
	/**
	 * Each attempt waits CONNECTION_RESTART_TIMEOUT milliseconds, reconnects with the saved
	 * factory and starts a new ReadLoop on the current queue. Attempts repeat until one succeeds
	 * or doRestart is false. Neither the service nor the subscriptions are contacted again.
	 */
	public class Monitor implements ShutdownListener
	{
		@Override
		public void shutdownCompleted(ShutdownSignalException cause)
		{
			boolean stayInLoop = true;
			while(doRestart && stayInLoop)
			{
				try
				{
					Thread.sleep(CONNECTION_RESTART_TIMEOUT);
				}
				catch (InterruptedException e1) 
				{
				}
				Connection newConnection = null;
				try
				{
					newConnection = factory.newConnection();
					connection = newConnection;
					connection.addShutdownListener(connectionMonitor);
					channel = connection.createChannel();
					new ReadLoop().start();
					stayInLoop = false;
				}
				catch (Exception e) 
				{
					if(newConnection != null)
					{
						// Removed before closing so the failed connection's close does not run
						// this handler again.
						newConnection.removeShutdownListener(connectionMonitor);
						try
						{
							newConnection.close();
						}
						catch (Exception ce)
						{
						}
					}
				}
			}
			
		}
	}
	
	/**
	 * Fetches the queue name again, opens a new connection with the monitor attached and re-posts
	 * every cached pair. Then it starts a new ReadLoop. A GoFlowException at any step is printed
	 * and ends the thread with no retry.
	 */
	private class RestartSubscriber extends Thread
	{
		@Override
		public void run()
		{
			try
			{
				//re-init the subscriber queue, then open a new connection and channel
				String params = "?clientId=" + clientId + "&sourceId=" + sourceId;
				String content = sendGetRequest("event/subscriberInit", params);
				Map<String,String>result = gson.fromJson(content, new TypeToken<Map<String, String>>(){}.getType());
				subscriberRcvQueue = result.get("result");
				
				try 
				{
					
					connection = factory.newConnection();
					connection.addShutdownListener(connectionMonitor);
					channel = connection.createChannel();
				} 
				catch (Exception e) 
				{
					throw new GoFlowException(GoFlowException.NETWORK_ERROR, "cnnot create channel");
				}
				for(String chan : channels)
				{
					String[] parts = subscriptionParts.get(chan);
					if(parts == null)
						continue;
					JsonObject jObj = new JsonObject();
					// Each request carries the cached channelId and topic with sourceId and clientId.
					jObj.addProperty("channelId", parts[0]);
					jObj.addProperty("topic", parts[1]);
					jObj.addProperty("sourceId", sourceId);
					jObj.addProperty("clientId", clientId);
					content = sendJsonPostRequest("event/subscriberRegister", jObj.toString());
					if(content == null)
						throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to register subscriber to exchange ");
				}

				//start a thread to read incoming events
				new ReadLoop().start();
			}
			catch(GoFlowException rmm)
			{
				rmm.printStackTrace();
			}
		}
	}
	
}
