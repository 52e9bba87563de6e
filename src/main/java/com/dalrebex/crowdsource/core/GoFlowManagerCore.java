package com.dalrebex.crowdsource.core;

import com.dalrebex.crowdsource.data.FilterOp;
import com.dalrebex.incentive.core.IncentiveManager;
import com.dalrebex.platform.DeviceInfo;
import com.dalrebex.revent.client.AppManagerClient;
import com.dalrebex.revent.client.CallbackPublisher;
import com.dalrebex.revent.client.EventClient;
import com.dalrebex.revent.client.EventPublisherClient;
import com.dalrebex.revent.client.EventSubscriberClient;
import com.dalrebex.revent.client.ServerManagerClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base for the crowdsourcing client. Subclasses supply properties, persistence and network
 * receivers. Connect, disconnect and pending-data flush run on separate threads that share the
 * static flags and the lock objects below.
 */
public abstract class GoFlowManagerCore implements GoFlowInterface {
	    
    static String Tag = "GoFlow";         
    
    /**
     * Used only as a monitor around isFlushOngoing and terminateWaiting. It is static, so every
     * instance shares this lock.
     */
    static Boolean pendingOperation = new Boolean(true);
        
    /**
     * Static, so a second instance's init() returns true at once and skips setup while another
     * instance is initialised.
     */
    static boolean isInit = false;
    
    private static int DEFAULT_HEARTBEATS = 10;
    
    // data for goflow connection
    private String gfURL, appId, user, pwd;
    
    // sending end receiving channel for goflow events
    EventPublisherClient sndClient = null;
    EventSubscriberClient rcvClient = null;
    
    // app manager client
    AppManagerClient appClient = null; 
    
    // service manager client
    ServerManagerClient srvClient = null;
    
    // call back from application
    private GoFlowManagerCallback callback = null;
    
    // used for persistent data if sending / not allow
    protected GoFlowPersistency persistencyDB = null;
    
    // interval between heart beats
    private int heartbeats = DEFAULT_HEARTBEATS;
    
    protected boolean terminateWaiting = false;
    
    protected boolean isFlushOngoing = false;

    protected boolean isInitDone = false;
    
    protected Boolean barrierTerminate = new Boolean(true);
    
    // unique source id
    int cpt = 0;
    /**
     * Replaced in init() by a value with a counter suffix. This initial value is used only if
     * connect() runs before init().
     */
    String sourceId = "SRCID_"+System.currentTimeMillis();
    
    // Incentive object
    protected IncentiveManager mIncentiveManager = null;
    
    // gson parser
    private Gson gson;
    
    //flag to wait for receiver connection retry
    Boolean retryConnection = new Boolean(true);
    /**
     * Separate monitor so a terminate thread can wake a retry that is sleeping between attempts.
     * retryConnection itself is a plain flag read without the lock.
     */
    Boolean retryConnectionLock = new Boolean(true);
    
    // serialises connection attempts and connection teardown
    private final Object connectionLock = new Object();
    
    // incremented by each new connection request; older retry chains stop when it changes
    private final AtomicInteger connectGeneration = new AtomicInteger();
    
    // flag to let wait for connectivity via the network
    Boolean waitConnectivityLock = new Boolean(true);
    
    // flag to memorize that the network is connected
    protected boolean isNetworkActive = false;
    /**
     * Monitor waited on by a failed connection attempt while the network is down. Whoever sets
     * isNetworkActive must notify here to resume retries.
     */
    protected Boolean isNetworkActiveLock = new Boolean(true);
    
    // device info
    protected DeviceInfo deviceInfo = null;
    
    private long startingTime = 0;
	    
    protected GoFlowManagerCore() {
    	// record the creation time
    	if (startingTime == 0) {
    	    startingTime = System.currentTimeMillis();
    	}
    }
    
    /**
     * Initialises once per process. Returns false if properties are missing or appId, user or pwd
     * are empty. Only the first of those cases notifies the callback. With startConnection the
     * connection starts on a background thread, so a true return does not mean it is connected.
     */
    protected boolean init(GoFlowManagerCallback cb, boolean startConnection) {
	if(isInit) return true;
	
	// The counter suffix keeps source ids distinct when init runs twice in the same millisecond,
	// for example after terminate().
	cpt++;
	sourceId = "SRCID_"+System.currentTimeMillis()+"_"+cpt;

	// create JSON Gson object
	try {
	    // The pattern ends in a literal 'Z', so dates are formatted in the default time zone but
	    // labelled as UTC.
	    gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
	}
	catch (NumberFormatException ex) {
	    // Ignore this exception. The Gson object can be created with default settings.
	}

	// Must be set before the properties check, because the null-properties path calls it.
	callback = cb;
	
	// load goflow properties, return error if no properties available
	Properties GFProperties = loadProperties();
	if(GFProperties == null) {
	    callback.crowdsourcingDisabled();
	    return false;
	}
	
	// parse properties to initialize goflow HANDLES
	gfURL = GFProperties.getProperty("GOFLOW_URL");
	appId = GFProperties.getProperty("GF_APPID");
	user = GFProperties.getProperty("GF_USERID");
	pwd = GFProperties.getProperty("GF_USERPWD");

	//check for valid parameters	
	if(appId == null || appId.equals("") ||
	   user == null || user.equals("") ||
	   pwd == null || pwd.equals("")) {
		   // Fails silently here: no callback is invoked and isInit stays false.
		   return false;
	}
	
	// start the connection if requested
	retryConnection = true;
	if(startConnection) (new CSConnectionInit()).start();
	
	isInit = true;
	return true;
    }
    
    /**
     * Returns before the connection is closed. CSConnectionTerminate tears it down asynchronously
     * and reports crowdsourcingDisabled when done.
     */
    protected boolean terminate() {
	if(!isInit) return true;
	// Resets the shared login timestamp so the next connection logs in afresh.
	EventClient.lastLogin = 0;

	// close connections
	(new CSConnectionTerminate()).start();
	
	isInit = false;
	return true;
    }
    
    @Override
    public void connect() {
    	// reconnect
    	retryConnection = true;
    	(new CSConnectionInit()).start();
    }
    
    @Override
    public void disconnect() {
    	// disconnect
    	(new CSConnectionTerminate()).start();
    }
      
    @Override
    public DeviceInfo getDeviceInfo() {
    	return deviceInfo;
    }

    @Override
    public void registerApp(String id, String name, String desc, String ownerId) throws GoFlowException {
    	appClient.registerNewApp(id, name, desc, ownerId);
    }

    @Override
    public void unregisterApp(String id) throws GoFlowException {
    	appClient.unregisterApp(id);
    }

    @Override
    public int registerUser(String usrId, String usrName, String pwd) throws GoFlowException {
    	return appClient.registerUser(usrId, usrName, pwd);
    }

    @Override
    public void unregisterUser(String usrId) throws GoFlowException {
    	appClient.unregisterUser(usrId);
    }

    @Override
    public void applicationAddOwner(String userId) throws GoFlowException {
    	appClient.assignOwner(userId, "add");
    }
    
    @Override
    public void applicationRemoveOwner(String userId) throws GoFlowException {
    	appClient.assignOwner(userId, "delete");
    }
    
    @Override
    public void applicationAddDeveloper(String userId) throws GoFlowException {
    	appClient.assignDeveloper(userId, "add");
    }
    
    @Override
    public void applicationRemoveDeveloper(String userId) throws GoFlowException {
    	appClient.assignDeveloper(userId, "delete");
    }
    
    @Override
    public void applicationAddUser(String userId) throws GoFlowException {
    	appClient.assignUser(userId, "add");
    }
    
    @Override
    public void applicationRemoveUser(String userId) throws GoFlowException {
    	appClient.assignUser(userId, "delete");
    }

    /**
     * Set goflow credentials for the library
     * @param appId: application ID
     * @param usr: user that connects
     * @param pwd: user password
     * @throws GoFlowException 
     */
    @Override
    public void setUserCredentials(String appId, String usr, String pwd) throws GoFlowException {
	this.appId = appId;
	this.user = usr;
	this.pwd = pwd;
	
	// validId accepts any length from the allowed characters, so the 4-30 length in the message is
	// not enforced here. The fields are already overwritten before the checks, so invalid values
	// stay stored when this throws.
	if(appId == null || appId.equals("") || !validId(appId)) throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (appId must contain 4-30 characters a-z A-Z 0-9 _ + : -): "+appId);
	if(user == null || user.equals("") || !validId(user)) throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (userId must contain 4-30 characters a-z A-Z 0-9 _ + : -): "+user);
	if(pwd == null || pwd.equals("")) throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (pwd)");
	
	// force reconnection
    	retryConnection = true;
    	(new CSConnectionInit()).start();
    }
    
    // Set heart beat for connection
    @Override
    public void setHeartbeats(int heartbeats) {
    	// Takes effect on the next connection attempt, when CSConnectionInit passes it to
    	// EventClient.
    	this.heartbeats = heartbeats;
    }
    
    /**
     * REST call to retrieve monitored data
     * @param type : name of the data stream
     * @param collectionClass : Class of the monitored data countainer
     * @return list of elements corresponding to collectionClass
     * @throws GoFlowException 
     */
    @Override
    public Object[] getMonitoredData(final String type, Class collectionClass) throws GoFlowException {
	// limit -1 and all=false are passed through to the server call unchanged.
	return getMonitoredData(type, false, -1, collectionClass);
    }
    
    /**
     * REST call to retrieve monitored data
     * @param type : name of the data stream
     * @param all : false for owner only, true for all 
     * @param limit : max number of data to retrieve
     * @param collectionClass : Class of the monitored data countainer
     * @return list of elements corresponding to collectionClass
     * @throws GoFlowException 
     */
    @Override
    public Object[] getMonitoredData(final String type, boolean all, int limit, Class collectionClass) throws GoFlowException {
	if(!isInit) throw new GoFlowException(GoFlowException.NOT_INITIALIZED, "Library not initilized yet");
	// Throws NullPointerException if init succeeded but the connection thread has not yet created
	// srvClient.
	String response = srvClient.getMonitoredData(type, all, limit, collectionClass);
	// extract response and deserialize objects
	
	Type typeove = new TypeToken<Map<String, String>>(){}.getType();
	// The response is expected to be a JSON object whose "result" member is itself a JSON string
	// holding the array.
	Map <String,String> m = gson.fromJson(response, typeove);
	String items = m.get("result");
	if(items == null) throw new GoFlowException(GoFlowException.UNDEFINED_SERVER_ERROR, "Null response");

	// Builds the array class at runtime, e.g. Foo.class to Foo[].class, so Gson can deserialise an
	// array of the requested element type.
	Type collectionType = Array.newInstance(collectionClass,0).getClass(); 
	// Uses a default Gson rather than the field, so the custom date format does not apply to the
	// items.
	Object[] objects = (Object[])new Gson().fromJson( items , collectionType);
	return objects;
    }    
    
    /**
     * REST call to retrieve monitored data
     * @param type : name of the data stream
     * @param all : false for owner only, true for all 
     * @param fromTime : time from which the data must be retrieved
     * @param toTime : time till which the data must be retrieved
     * @param collectionClass : Class of the monitored data countainer
     * @return list of elements corresponding to collectionClass
     * @throws GoFlowException 
     */
    public Object[] getMonitoredData(final String type, boolean all, Date fromTime, Date toTime, Class collectionClass) throws GoFlowException {
	if(!isInit) throw new GoFlowException(GoFlowException.NOT_INITIALIZED, "Library not initilized yet");
	
	// format dates
	String fromTimeStr = fromTime.getTime()+"";
	// Dates are sent as epoch milliseconds, e.g. 1000 ms after epoch becomes "1000". A null date
	// throws NullPointerException.
	String toTimeStr = toTime.getTime()+"";
	
	String response = srvClient.getMonitoredData(type, all, fromTimeStr, toTimeStr, collectionClass);
	// extract response and deserialize objects
	
	Type typeove = new TypeToken<Map<String, String>>(){}.getType();
	Map <String,String> m = gson.fromJson(response, typeove);
	String items = m.get("result");
	if(items == null) throw new GoFlowException(GoFlowException.UNDEFINED_SERVER_ERROR, "Null response");

	Type collectionType = Array.newInstance(collectionClass,0).getClass(); 
	Object[] objects = (Object[])new Gson().fromJson( items , collectionType);
	return objects;
    } 
              
    @Override
    public String getCSDataDumpSync(final String type, boolean all, long fromTime, long toTime, Class dataClazz) throws GoFlowException {
	if(!isInit) throw new GoFlowException(GoFlowException.NOT_INITIALIZED, "Library not initilized yet");
	String response = srvClient.getCSDataDumpSyncUrl(type, all, -1, fromTime, toTime, dataClazz);
	if(response == null) throw new GoFlowException(GoFlowException.UNDEFINED_SERVER_ERROR, "Null response");
	return response;
    }    
	
    @Override
    public String getCSDataDumpAsync(final String type, boolean all, String from,
			String to, Class dataClazz, GoFlowServerCallback<?> cb) throws GoFlowException {
    	if(!isInit) throw new GoFlowException(GoFlowException.NOT_INITIALIZED, "Library not initilized yet");
    	String response = srvClient.getCSDataDumpAsyncUrl(type, all, -1, from, to, dataClazz);
    	if(response == null) throw new GoFlowException(GoFlowException.UNDEFINED_SERVER_ERROR, "Null response");
		return response;
    }    
	
    @Override
    public abstract void getMonitoredDataAsync(final String type,
    		boolean all, int limit,
    		final Class<?> collectionClass, GoFlowServerCallback<?> cb) throws GoFlowException;
    	 
    
    /**
     * REST call to retrieve the URL of monitored data
     * @param type : name of the data stream
     * @param all : false for owner only, true for all 
     * @param fromTime : time from which the data must be retrieved
     * @param toTime : time till which the data must be retrieved
     * @param collectionClass : Class of the monitored data countainer
     * @return URL of the data
     * @throws GoFlowException 
     */
    @Override
    public String getCSDataDumpSync(final String type, boolean all, String fromTime, String toTime, Class collectionClass) throws GoFlowException {
	if(!isInit) throw new GoFlowException(GoFlowException.NOT_INITIALIZED, "Library not initilized yet");
	String response = srvClient.getCSDataDumpSyncUrl(type, all, -1, fromTime, toTime, collectionClass);
	if(response == null) throw new GoFlowException(GoFlowException.UNDEFINED_SERVER_ERROR, "Null response");
	return response;
    }   
    
    /**
     * REST call to retrieve the URL of monitored data
     * @param type : name of the data stream
     * @param all : false for owner only, true for all 
     * @param fromTime : time from which the data must be retrieved
     * @param toTime : time till which the data must be retrieved
     * @param filters: filters to be applied on data
     * @param collectionClass : Class of the monitored data countainer
     * @return URL of the data
     * @throws GoFlowException 
     */
    @Override
    public String getCSDataDumpSync(final String type, boolean all, String fromTime, String toTime, 
    		Vector<FilterOp> filters, Class collectionClass) throws GoFlowException {
    	if(!isInit) throw new GoFlowException(GoFlowException.NOT_INITIALIZED, "Library not initilized yet");
    	String response = srvClient.getCSDataDumpSyncUrl(type, all, -1, fromTime, toTime, filters, collectionClass);
    	if(response == null) throw new GoFlowException(GoFlowException.UNDEFINED_SERVER_ERROR, "Null response");
		return response;
    }        
    
    /**
     * REST call to retrieve the URL of monitored data
     * @param type : name of the data stream
     * @param all : false for owner only, true for all 
     * @param limit
     * @param collectionClass : Class of the monitored data countainer
     * @return URL of the data
     * @throws GoFlowException 
     */
    @Override
    public String getCSDataDumpSync(final String type, boolean all, int limit, Class collectionClass) throws GoFlowException {
	if(!isInit) throw new GoFlowException(GoFlowException.NOT_INITIALIZED, "Library not initilized yet");
	// -1L for both times, like -1 for limit elsewhere, is passed to the server as the value for an
	// absent bound.
	String response = srvClient.getCSDataDumpSyncUrl(type, all, limit, -1L, -1L, collectionClass);
	if(response == null) throw new GoFlowException(GoFlowException.UNDEFINED_SERVER_ERROR, "Null response");
	return response;
    }    
	
    
    /**
     * Method to load prperties for the service
     * @return properties of the service, null if no properties available
     */
    protected abstract Properties loadProperties();

    /**
     * Register the receiver of network state changes
     */
    protected abstract void registerNetworkReceiver();

    /**
     * Unregister the receiver of network state changes
     */
    protected abstract void unregisterNetworkReceiver();
    
    /**
     * Data which are not sent to the CS server are stored in these hook.
     * The uid is meaningful if the application needs to keep track of the 
     * not sent event to update them later on.
     * @param uid
     * @param channelName
     * @param topicName
     * @param content
     */
    @Override
    public void pendingDataSend(String uid, String channelName, String topicName, String content) {
    	// Entries are dropped when no persistence store is configured. All store access
    	// synchronises on the store so it does not race the flush thread.
    	if(persistencyDB != null) {
    	    synchronized(persistencyDB) {
    		persistencyDB.addEntry(uid, channelName, topicName, content);
    	    }
    	}
    }
    
    /**
     * Once data are sent it must be removed if persistency is used. uid is meaningful
     * for that purpose if the application needs to keep track of the not sent events
     * to update them later on
     * @param uid
     */
    @Override
    public void dataSent(String uid) {
    	if(persistencyDB != null) {
    	    synchronized(persistencyDB) {
    		persistencyDB.delEntry(uid);
    	    }
    	}
    }
    
    @Override
    public IncentiveManager getIncentiveManager() {
    	return mIncentiveManager;
    }
    
    @Override
    public EventPublisherClient getSenderClient() {
    	return sndClient;
    }
    
    @Override
    public EventSubscriberClient getReceiverClient() {
    	return rcvClient;
    }
    
    public AppManagerClient getAppManagerClient() {
    	return appClient;
    }
    
	/**
	 * Empty strings match because of '*'. Callers test for empty strings separately.
	 */
	private boolean validId(String appId) {
		if (appId.matches("^[a-zA-Z0-9_+:\\-]*$")) {
		    return true;
		}
		return false;
	}
	
	/**
	 * One connection attempt. It reuses existing clients by resetting credentials, otherwise it
	 * creates them. On any failure it discards all clients, waits for the network or 2 s, and
	 * starts a fresh thread unless terminate cleared retryConnection.
	 */
	private class CSConnectionInit extends Thread {
		
	    private final int generation;

	    CSConnectionInit() {
			this(connectGeneration.incrementAndGet());
	    }

	    private CSConnectionInit(int generation) {
			this.generation = generation;
	    }

	    @Override
	    public void run() {
			// one attempt at a time; attempts superseded by a later request are dropped
			synchronized(connectionLock) {
				if(generation != connectGeneration.get()) return;
				// a disconnect came first: report it as the retry loop does
				if(!retryConnection) { callback.crowdsourcingDisabled(); return; }
				attempt();
			}
	    }

	    private void attempt() {
			try {
				System.out.println("XXX DEV CSConnectionInit 1 ");
				// register network reception
				registerNetworkReceiver();
				System.out.println("XXX DEV CSConnectionInit 2 ");
                                
				// set heartbeats for client connection
				EventClient.setHeartbeats(heartbeats);
				System.out.println("XXX DEV CSConnectionInit 3 ");
				
                // connect to GoFlow
                if(srvClient != null) {
                	System.out.println("XXX DEV CSConnectionInit 4 ");
                	srvClient.setUserCredentials(appId, user, pwd);
                }
                else {
                	System.out.println("XXX DEV CSConnectionInit 5 ");
                	srvClient = new ServerManagerClient(gfURL, appId, user, pwd);
                }
                
                // connect to app manager
                if(appClient != null) {
                	System.out.println("XXX DEV CSConnectionInit 6 ");
                	appClient.setUserCredentials(appId, user, pwd);
                }
                else {
                	System.out.println("XXX DEV CSConnectionInit 7 ");
                	appClient = new AppManagerClient(gfURL, appId, user, pwd);
                }
                               				
				// connect to receiver
				if(rcvClient != null) {
					System.out.println("XXX DEV CSConnectionInit 8 " + appId + " " + user);
					rcvClient.setUserCredentials(appId, user, pwd);
				}
				else {
					System.out.println("XXX DEV CSConnectionInit 9 " + appId + " " + user + " " + sourceId + " " + gfURL);
					rcvClient = new EventSubscriberClient(sourceId, gfURL, appId, user, pwd);
				}
				
                System.out.println("XXX DEV CSConnectionInit 9.1 " + rcvClient);
				// connect sender
                if(sndClient != null) {
                	System.out.println("XXX DEV CSConnectionInit 10 " + appId + " " + user);
                	sndClient.setUserCredentials(appId, user, pwd);
                }
                else {
                	System.out.println("XXX DEV CSConnectionInit 11 " + appId + " " + user + " " + sourceId + " " + gfURL);
                	sndClient = new EventPublisherClient(sourceId, gfURL, appId, user, pwd);
                }
                System.out.println("XXX DEV CSConnectionInit 12 " + sndClient);
				
			} catch (Exception ex) {
				System.out.println("XXX DEV CSConnectionInit 13 " + ex.getMessage());
				ex.printStackTrace();
		
				appClient=null;
				srvClient=null;
		
				if(rcvClient != null) { 
					try{rcvClient.terminate();}catch(GoFlowException exx){} 
					rcvClient=null; 
				}
				if(sndClient != null) { 
					try{sndClient.terminate();}catch(GoFlowException exx){} 
					sndClient=null; 
				}
				
				// wait for available networks
				if(!isNetworkActive) {
				    synchronized(isNetworkActiveLock) {
				    	// Loops to guard against spurious wakeups. Terminate clears
				    	// retryConnection and notifies, which ends the wait.
				    	while (!isNetworkActive && retryConnection) {
				    		try {isNetworkActiveLock.wait();
				    		} catch (InterruptedException e) {}
				    	}
				    }
				}
				else {
				    synchronized(retryConnectionLock) {
					try {
					    // this is to wait between 2 retries if no connection is available
					    retryConnectionLock.wait(2000);
					} catch (InterruptedException e) {}
				    }
				}
				
                // try to reconnect
				if(retryConnection) {
					(new CSConnectionInit(generation)).start();// retry again
					// The retry thread waits for connectionLock, so its callbacks follow this one.
					callback.crowdsourcingNetworkPending();
				}
				else {
					callback.crowdsourcingDisabled();
				}
				return;					
			}
		
			// The flush starts only after a successful connect, because it publishes through
			// sndClient.
			callback.crowdsourcingEnabled();

			(new FlushPendingData()).start();
	    }
	} 
	
	/**
	 * Thread that performs the flush of the old pending data 
	 * for which no acknoledge has been received from the server
	 */
	private class FlushPendingData extends Thread implements CallbackPublisher {

		@Override
		public void eventPublicatonSucceeded() {;}
		@Override
		public void eventPublicatonFailed() {;}

		@Override
		public void run() {
			// make sure we don't kill the thread while flushing
		    synchronized(pendingOperation) {
		    	// Marks a flush in progress under pendingOperation so termination logic can tell
		    	// that resending is under way.
		    	isFlushOngoing = true;
		    }

		    if(persistencyDB != null) {
		    	long now = System.currentTimeMillis();
	
		    	String[] olderIds;
		    	synchronized (persistencyDB) {
		    		// Passing the current time means every entry stored before this flush counts
		    		// as old.
		    		olderIds = persistencyDB.getOlderIDs(now);
		    	}	   
	
		    	if(olderIds != null) {
		    		for(String uid : olderIds) {
		    			CSEntry value;
		    			synchronized (persistencyDB) {
		    				value = persistencyDB.getEntry(uid);	    
		    			}
	
		    			if (value != null) {	    
		    				// send event
		    				try {
		    					// The uid must parse as a long. A non-numeric uid throws and the
		    					// entry stays stored. The entry is deleted right after the call
		    					// returns, not on the publish callbacks, which do nothing.
		    					sndClient.publishEvent(Long.parseLong(value.getUid()), value.getChannel(), value.getTopic(), value.getContent().getBytes(), this);
	
		    					synchronized (persistencyDB) {
		    						persistencyDB.delEntry(value.getUid());
		    					}
	
		    				} catch (Exception vEx) { //ignore and maintain req in our queue
			    			}
		    			}
		    		}	       
		    	}
		    }
		    
		    synchronized(pendingOperation) {
		    	isFlushOngoing = false;
	
		    	// wake a terminate that waits for the flush to end
		    	synchronized(barrierTerminate) {
		    		barrierTerminate.notifyAll();
		    	}
		    }
	    }
 
	  }	
		
	/**
	 * Termination thread
	 */
	private class CSConnectionTerminate extends Thread
	{
		 @Override
		 public void run()
		 {
			 	// stop connection retries and wake up waiting threads
			 	retryConnection = false;
			 	synchronized(retryConnectionLock) {
			 	    retryConnectionLock.notifyAll();
			 	}
			    synchronized(isNetworkActiveLock) {
					isNetworkActiveLock.notifyAll();
			    }

			 	synchronized(connectionLock) {
			 	// close connections
			 	try {
			 	    if(rcvClient != null) rcvClient.terminate();
			 	}
			 	catch(Exception ex) {}
	
			 	try {
			 	    if(sndClient != null) sndClient.terminate();
			 	}
			 	catch(Exception ex) {}

			 	callback.crowdsourcingDisabled();

	    		// terminate network receiver and all clients
				sndClient=null;rcvClient=null;appClient=null;srvClient=null;
				// Clients are nulled before the receiver is unregistered. Calls that use them
				// meanwhile hit null.
				unregisterNetworkReceiver();
			 	}
		 }
	}

}
