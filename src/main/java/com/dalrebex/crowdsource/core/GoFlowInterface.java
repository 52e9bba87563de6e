package com.dalrebex.crowdsource.core;

import com.dalrebex.crowdsource.data.FilterOp;
import com.dalrebex.incentive.core.IncentiveManager;
import com.dalrebex.platform.DeviceInfo;
import com.dalrebex.revent.client.EventPublisherClient;
import com.dalrebex.revent.client.EventSubscriberClient;

import java.util.Vector;

public interface GoFlowInterface 
{

	/**
	 * The Android implementation expects 1 to 3 params: Context, GoFlowManagerCallback, and an
	 * optional Integer incentive type.
	 */
	public abstract boolean initCrowdsourcing(Object [] initParams, boolean isP2P) throws GoFlowException;

	
	boolean terminateCrowdsourcing() ;
	
	
	/**
	 * Both password and pwd are taken; the shown code does not distinguish their use.
	 */
	public void setUserCredentials(String username, String password, String pwd) throws GoFlowException;
	
	public int registerUser(String username, String firstname, String lastname) throws GoFlowException;

	public void registerApp(String appRabbitId, String appName, String appRabbitPassword, String appDescription) throws GoFlowException;

	public void applicationAddUser(String appId) throws GoFlowException;

	public void applicationAddOwner(String appId) throws GoFlowException;

	public void applicationAddDeveloper(String appId) throws GoFlowException;

	public void unregisterUser(String rabbitId) throws GoFlowException;

	public void unregisterApp(String rabbitId) throws GoFlowException;

	public void applicationRemoveUser(String appId) throws GoFlowException;

	public void applicationRemoveOwner(String appId) throws GoFlowException;

	public void applicationRemoveDeveloper(String appId) throws GoFlowException;
	
	
	
	public void dataSent(String dataItemId);
	
	public void pendingDataSend(String station, String resource, String process, String dataItemId);
	
	/**
	 * Interval is given in seconds.
	 */
	public void setHeartbeats(int seconds);
	
	/*
	 * Obtain synchronously the monitored data matching the query
	 */
	public Object[] getMonitoredData(String query, Class<?>returnValueClass) throws GoFlowException;


	/*
	 * Obtain synchronously the monitored data of a station
	 */
	Object[] getMonitoredData(String stationId, boolean isServerTS,
			int minFreshness, Class<?> returnValueClass) throws GoFlowException;	
	
	/*
	 * Returns data asynchronously 
	 */
	void getMonitoredDataAsync(String stationId, Class<?> returnValueClass,
			GoFlowServerCallback<?> callback) throws GoFlowException;

	void getMonitoredDataAsync(String stationId, boolean isServerTS,
			int minFreshness, Class<?> returnValueClass,
			GoFlowServerCallback<?> callback) throws GoFlowException;


	
	/*
	 * Obtain synchronously a dump of all data matching the criteria
	 * in JSON format
	 */
	public String getCSDataDumpSync(String stationId, boolean hasServerTs,
			long start, long end, Class returnValueClass) throws GoFlowException;

	
	/*
	 * Obtain synchronously a dump of all data matching the criteria
	 * in JSON format
	 */
	String getCSDataDumpSync(String stationId, boolean isServerTS,
			int minFreshness, Class returnValueClass) throws GoFlowException;

	/**
	 * Same dump query with start and end given as strings instead of longs.
	 */
	String getCSDataDumpSync(String stationId, boolean isServerTS,
			String start, String end, Class returnValueClass)
			throws GoFlowException;
	
	/*
	 * Create a filters vector: a filter is a 3-tuple:
	 * [name, op, value]
	 */
	public String getCSDataDumpSync(String stationId, boolean isServerTS, String start, String end, Vector<FilterOp> filters, Class returnValueClass) throws GoFlowException ;
	
	/*
	 * Obtain Device Info directly 
	 */
	DeviceInfo getDeviceInfo();

	/*
	 * Obtain a dump of all data matching the criteria
	 * in JSON format
	 */
	String getCSDataDumpAsync(String stationId, boolean isServerTS,
			String start, String end, Class returnValueClass,
			GoFlowServerCallback<?> callback) throws GoFlowException;
	
	
	/*
	 * Is platform/device connected to network ? 
	 */
	boolean hasNetworkConnectivity();
	
	
	/*
	 * Wait for platform/device to connect to the network
	 */
	public void waitNetworkConnectivity();

	/**
	 * Receiver is the subscribing side and sender the publishing side of the event channel.
	 */
	EventSubscriberClient getReceiverClient();
	EventPublisherClient getSenderClient();

	void connect();
	
	void disconnect();
	
	IncentiveManager getIncentiveManager();

}
