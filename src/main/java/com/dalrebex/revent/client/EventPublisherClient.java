/*
 * Publishes events for one source to a RabbitMQ exchange and tells an HTTP service which channel
 * ids it publishes on. The constructor checks its inputs and logs in, then has initConnection
 * fetch the exchange name from event/publisherInit and open the broker connection and channel.
 * startPublisher and stopPublisher keep the channels cache. publishEvent replays that cache when
 * the broker reports a missing exchange, then republishes. publishEventServer sends the same
 * message over HTTP instead. Monitor reconnects after a connection shutdown until terminate clears
 * doRestart.
 */
package com.dalrebex.revent.client;

import com.dalrebex.crowdsource.core.GoFlowException;
import com.dalrebex.revent.core.JEventMessage;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.MessageProperties;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLContext;

public class EventPublisherClient extends EventClient implements EventPublisher
{
	/**
	 * Milliseconds that waitForConfirms waits for the broker's ack of one publish, so 15 seconds.
	 */
	private static final long RABBITMQ_TIMEOUT = 15000;
	private Channel channel;
	private Connection connection;
	/**
	 * Construction time in milliseconds as text; sent as clientId in every service request and as
	 * the session id of each message.
	 */
	private String clientId = "" + System.currentTimeMillis();
	boolean durable = false;
	boolean exclusive = false;
	boolean autoDelete = true;
	Map<String, Object> arguments = null;
	private String sourceId;
	/**
	 * Exchange that basicPublish targets; empty until initConnection stores the service's "result"
	 * value, and replaced when publishEvent recovers from a missing exchange.
	 */
	private String publisherSndExchange = "";
	private boolean doRestart= true;
	private Monitor connectionMonitor;
	/**
	 * Kept after initConnection so Monitor can open new connections with the same host,
	 * credentials, vhost and TLS settings.
	 */
	private ConnectionFactory factory;
	static int cptcb = 0;
	static int cptmsg = 0;
	/**
	 * Channel ids the service accepted through startPublisher, in start order; an id started twice
	 * is stored twice.
	 */
	Vector<String> channels = new Vector<String>();

	private static final boolean USE_PROTOBUF = false;
	
	/**
	 * appId, user and pwd are stored before login and initConnection; user and appId later form
	 * the first two parts of every routing key. sourceId is stored without any check.
	 */
	public EventPublisherClient(String sourceId, final String serverUrl, String appId, String user, String pwd) throws GoFlowException
	{
		super(serverUrl);
		if(appId == null || appId.equals("") || !validId(appId))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (appId must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + appId);
		if(user == null || user.equals(""))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (user):" + user);
		if(pwd == null || pwd.equals(""))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (pwd):");
		this.sourceId = sourceId;
		this.appId = appId;
		this.user = user;
		this.pwd = pwd;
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
	}

	@Override
	public void terminate() throws GoFlowException
	{
		// Cleared before the close calls below, because closing the connection fires Monitor,
		// which would otherwise open a new connection.
		doRestart = false;
		JsonObject jObj = new JsonObject();
		jObj.addProperty("sourceId", sourceId);
		jObj.addProperty("clientId", clientId);
		String content = null;
		content = sendJsonPostRequest("event/publisherTerminate", jObj.toString());
		// A null reply throws before the channel and connection are closed, so they stay open
		// while doRestart is already false.
		if(content == null)
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to terminate subscriber");
		try
		{
			// Channel first, then connection; each close swallows its own failure so the second is
			// still tried.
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
		channel = null;
		connection = null;
	}

	@Override
	public void startPublisher(String channelId) throws GoFlowException
	{
		if(channelId == null || channelId.equals("") || !validId(channelId))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (channelId must contain 4-30 characters a-z A-Z 0-9 _ + :):" + channelId);
		
		JsonObject jObj = new JsonObject();
		jObj.addProperty("clientId", clientId);
		jObj.addProperty("channelId", channelId);
		jObj.addProperty("sourceId", sourceId);
		String content = null;
		// The id is cached only after a non-null reply, so a failed start is never replayed by
		// publishEvent's recovery.
		content = sendJsonPostRequest("event/publisherStart", jObj.toString());
		if(content == null)
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to start publisher");
		//cache channel
		channels.add(channelId);
	}

	@Override
	public void stopPublisher(String channelId) throws GoFlowException
	{
		if(channelId == null || channelId.equals("") || !validId(channelId))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (channelId must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + channelId);
		
		JsonObject jObj = new JsonObject();
		jObj.addProperty("clientId", clientId);
		jObj.addProperty("channelId", channelId);
		jObj.addProperty("sourceId", sourceId);
		
		String content = null;
		// Vector.remove drops only the first matching entry, so an id started twice stays cached
		// once.
		content = sendJsonPostRequest("event/publisherStop", jObj.toString());
		if(content == null)
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to stop publisher");
		//remove channel from cache
		channels.remove(channelId);
	}
	
	/**
	 * Returns normally only after the broker has acked the message; each broker failure path
	 * throws NETWORK_ERROR naming the exchange and routing key.
	 */
	@Override
	public void publishEvent(long requestId, String channelId, String topic, byte[] content, CallbackPublisher callback) throws GoFlowException
	{
		System.out.println("XXX PGR publishEvent 1");
		if(channelId == null || channelId.equals("") || !validId(channelId))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (channelId must contain 4-30 characters a-z A-Z 0-9 _ + : -): " + channelId);
		if(topic == null || topic.equals("") || !validId(topic))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (topic must contain 4-30 characters a-z A-Z 0-9 _ + : -): " + topic);
		if(content == null)
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (content) is null");
		if(callback == null)
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (callback) is null");
		System.out.println("XXX PGR publishEvent 2");

		JEventMessage jaMsg = new JEventMessage();
		// The bytes are decoded with the platform default charset and re-encoded the same way when
		// the JSON is turned into bytes.
		jaMsg.setContent(new String(content));
		jaMsg.setRequestId(requestId);
		jaMsg.setSourceId(sourceId);
		jaMsg.setChannel(channelId);
		jaMsg.setTopic(topic);
		jaMsg.setSessionId(clientId);
		byte[] body = gson.toJson(jaMsg).getBytes();
		System.out.println("XXX PGR publishEvent 3");
		// Four parts joined by dots: user "ann", appId "app1", channel "chan1" and topic "temp"
		// give "ann.app1.chan1.temp".
		String routingKey = user + "." + appId + "." + channelId + "." + topic;
		try 
		{
			System.out.println("XXX PGR publishEvent 4");
			// Confirm mode is needed for waitForConfirms, which returns false on a broker nack
			// (turned into an IOException) and throws TimeoutException after RABBITMQ_TIMEOUT.
			channel.confirmSelect();
			System.out.println("XXX PGR publishEvent 5");
			// Null properties publish with default, non-persistent delivery; the retry below uses
			// persistent delivery.
			channel.basicPublish(publisherSndExchange, routingKey, null, body);
			// confirm the delivery of the message
			if(!channel.waitForConfirms(RABBITMQ_TIMEOUT))
				throw new IOException("message not confirmed by broker");
			System.out.println("XXX PGR publishEvent 6");
		} 
		catch (TimeoutException e) {
			System.out.println("XXX PGR publishEvent 7");
			e.printStackTrace();
			throw new GoFlowException(GoFlowException.NETWORK_ERROR, "Unable to send message to server on exchange " + publisherSndExchange + " and routing key " + routingKey);
		}
		catch (Exception e)
		{
			System.out.println("XXX PGR publishEvent 8");
			// A publish to an absent exchange fails with a channel error whose text includes "no
			// exchange" and closes the channel. Only this case attempts recovery; every other
			// failure is rethrown at once.
			if(e.getMessage().contains("no exchange"))
			{
				try
				{
					//re-init the publisher exchange, open a new channel and restart the cached channels
					String params = "?clientId=" + clientId + "&sourceId=" + sourceId;
					String content2 = null;
					content2 = sendGetRequest("event/publisherInit", params);
					Map<String,String>result = gson.fromJson(content2, new TypeToken<Map<String, String>>(){}.getType());
					publisherSndExchange = result.get("result");
					// A new channel is needed because the exchange error closed the old one; the
					// connection itself is reused.
					channel = connection.createChannel();
					for(String chan : channels)
					{
						JsonObject jObj = new JsonObject();
						jObj.addProperty("clientId", clientId);
						jObj.addProperty("channelId", chan);
						jObj.addProperty("sourceId", sourceId);
						String started = sendJsonPostRequest("event/publisherStart", jObj.toString());
						if(started == null)
							throw new GoFlowException(GoFlowException.NETWORK_ERROR, "Unable to send message, cannot restart publisher after disconnect");
					}

					AMQP.BasicProperties p = MessageProperties.PERSISTENT_BASIC;
					channel.confirmSelect();
					channel.basicPublish(publisherSndExchange, routingKey, p, body);
					// confirm the delivery of the message
					if(!channel.waitForConfirms(RABBITMQ_TIMEOUT))
						throw new IOException("message not confirmed by broker");
					if(publisherSndExchange == null)
						throw new GoFlowException(GoFlowException.NETWORK_ERROR, "Unable to send message to server on exchange " + publisherSndExchange + " and routing key " + routingKey);
				}
				catch(TimeoutException te)
				{
					throw new GoFlowException(GoFlowException.NETWORK_ERROR, "Unable to send message to server on exchange " + publisherSndExchange + " and routing key " + routingKey);
				}
				catch(Exception ee)
				{
					throw new GoFlowException(GoFlowException.NETWORK_ERROR, "Unable to send message to server on exchange " + publisherSndExchange + " and routing key " + routingKey);
				}
			}
			else
			{
				System.out.println("XXX PGR publishEvent 9");
				throw new GoFlowException(GoFlowException.NETWORK_ERROR, "Unable to send message to server on exchange " + publisherSndExchange + " and routing key " + routingKey);
			}
		}
	}
	
	/**
	 * Same checks and message as publishEvent, but the serialized message travels as the string
	 * value of a "content" property posted to event/publisherSend, so no broker channel is used.
	 */
	@Override
	public void publishEventServer(long requestId, String channelId, String topic, byte[] content, CallbackPublisher callback) throws GoFlowException
	{
		System.out.println("XXX PGR publishEventServer 1");
		if(channelId == null || channelId.equals("") || !validId(channelId))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (channelId must contain 4-30 characters a-z A-Z 0-9 _ + : -): " + channelId);
		if(topic == null || topic.equals("") || !validId(topic))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (topic must contain 4-30 characters a-z A-Z 0-9 _ + : -): " + topic);
		if(content == null)
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (content) is null");
		if(callback == null)
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (callback) is null");

		String jString = null;
		JEventMessage jaMsg = new JEventMessage();
		jaMsg.setContent(new String(content));
		jaMsg.setRequestId(requestId);
		jaMsg.setSourceId(sourceId);
		jaMsg.setChannel(channelId);
		jaMsg.setTopic(topic);
		jaMsg.setSessionId(clientId);
		jString = gson.toJson(jaMsg);

		//send to server
		JsonObject jObj = new JsonObject();
		jObj.addProperty("content", jString);
		String answer = sendJsonPostRequest("event/publisherSend", jObj.toString());
		if(answer == null)
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to send data");
	}

	/**
	 * Returns true or throws: no "result" gives OTHER_ERROR, an unusable URL gives OTHER_ERROR,
	 * and a failed connection or channel gives NETWORK_ERROR.
	 */
	private synchronized boolean initConnection() throws GoFlowException
	{
		System.out.println("XXX PGR initConnection 1");
		//open connection to server, retrieve publisher exchange
		String params = "?clientId=" + clientId + "&sourceId=" + sourceId;
		String content = sendGetRequest("event/publisherInit", params);
		Map<String,String>result = gson.fromJson(content, new TypeToken<Map<String, String>>(){}.getType());
		publisherSndExchange = result.get("result");
		if(publisherSndExchange == null)
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "unable to init publisher");
		
		//open connection and channel to the rabbitmq service
		try 
		{
			factory = new ConnectionFactory();
			URL url = new URL(rmqServerUrl);
			// Without user info, a colon in it, or a path, the thrown exception lands in the catch
			// and reports "invalid url".
			String[] subStr = url.getUserInfo().split(":");
			factory.setHost(url.getHost());
			// URL.getPort() gives -1 when no port is named, which ConnectionFactory treats as its
			// default port.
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
			e.printStackTrace();
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "invalid url");
		}
		
		try 
		{
			connectionMonitor = new EventPublisherClient.Monitor();
			connection = factory.newConnection();
			connection.addShutdownListener(connectionMonitor);
			channel = connection.createChannel();
		} 
		catch (Exception e) 
		{
			throw new GoFlowException(GoFlowException.NETWORK_ERROR, "invalid url");
		}
		return true;
	}

	/**
	 * Each attempt waits CONNECTION_RESTART_TIMEOUT milliseconds, then reconnects with the saved
	 * factory and registers itself again. Attempts repeat until one succeeds or doRestart is
	 * false. An interrupted sleep is ignored.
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
					// Declared as a topic exchange so the routing keys built in publishEvent have
					// a target on the new connection.
					channel.exchangeDeclare(publisherSndExchange, "topic");
					stayInLoop = false;
				}
				catch (Exception e) 
				{
					if(newConnection != null)
					{
						// Removed before closing so the failed connection's close does not start a
						// second reconnect loop.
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
	
}
