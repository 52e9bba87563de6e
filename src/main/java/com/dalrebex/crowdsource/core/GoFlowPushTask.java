/*
 * Queues crowdsourced data items for one location and publishes them in the background. bufferData
 * and sendData both check the item, stamp device details, give it a UID, serialize it to JSON with
 * Gson and wrap the bytes in a PendingData whose time-based request ID is returned. Each item is
 * reported to the factory with pendingDataSend and appended to persistentData. Only sendData also
 * starts the sender thread when it is off and wakes it through moreData and moreDataSent. That
 * thread repeatedly calls flushPersistentData, which drains the queue through the factory's sender
 * client and tells the callback whether each item was sent, delayed or failed; with SET_RETRY,
 * failed items are requeued.
 */
package com.dalrebex.crowdsource.core;

import com.dalrebex.crowdsource.data.GoFlowData;
import com.dalrebex.incentive.core.IncentiveManager;
import com.dalrebex.platform.DeviceInfo;
import com.dalrebex.revent.client.CallbackPublisher;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * 
 * 
 * @param <D>
 *            Crowdsourced data class
 */

public class GoFlowPushTask<D extends GoFlowData> implements CallbackPublisher {
	/**
	 * Option bits are combined with |; of these, only SET_RETRY is tested in this class, by
	 * flushPersistentData.
	 */
	public final static int	SET_RETRY = 1;
	public final static int	SET_PERSISTENT = 2;
	public final static int	CLEAR_CACHE = 4;
	public final static int	AUTO_RESTART = 8;
	private static final int RETRY_TIMEOUT_SEC = 10;
	private CacheFolderInterface cacheFolder;

	// Data persistency
	private static final String POSTFIX_PERSISTENT_PUSH_DATA = ".cached";
	
	// Ensure unique request IDs based on time 
	static long cptPendingData=0;
	/**
	 * This lock and the counter are static, so they are shared by every task instance; that keeps
	 * PendingData IDs unique and increasing across all of them.
	 */
	static Boolean lockRequestId=new Boolean(true);
	
	// Incentive management
	private IncentiveManager mIncentiveManager = null;
	
	/**
	 * Tells sendData whether a sender thread is running. The thread sets it when it starts, and
	 * clears it when it exits or after a flush throws.
	 */
	private Boolean sendThreadOn=Boolean.FALSE;
	
	// Pending requests
	protected List<PendingData> requestsFailed = 
		new ArrayList<PendingData>();

	// Set once data has been sent successfully
	protected boolean successfull = false;
	/**
	 * The sender thread waits on this monitor for up to 10 s; sendData and flushPersistentData
	 * notify it.
	 */
	private Boolean moreData = new Boolean(true);
	// Set with the notify of sendData, so a notify sent while the sender thread was not waiting is not lost.
	private boolean moreDataSent = false;
	
	private int options = 0;
	private String classId = null;
	
	protected Class<D> clazz;
	protected GoFlowPushCallback<D> callback;

	private String locationId;
	
	/**
	 * Items waiting to be published. bufferData, sendData and the requeue step append to it, and
	 * the sender thread polls it; each add and poll is done while holding the queue's own monitor.
	 */
	protected Queue<PendingData> persistentData;
	
	public GoFlowPushTask(String locationId, Class<D> clazz, int options,
			GoFlowPushCallback<D> callback) throws GoFlowException {
		// The location ID, class and callback must all be present. The location ID is later
		// compared with the location of every item pushed.
		if (locationId == null || locationId.equals(""))
			throw new GoFlowException(
					HttpURLConnection.HTTP_BAD_REQUEST, "Invalid CS class");
		if (clazz == null)
			throw new GoFlowException(
					HttpURLConnection.HTTP_BAD_REQUEST, "Invalid location ID");
		if (callback == null)
			throw new GoFlowException(
					HttpURLConnection.HTTP_BAD_REQUEST, "Invalid callback");
		this.clazz = clazz;
		this.callback = callback;
		this.locationId = locationId;
		this.options = options;
		try {
			// The data class needs a no-argument constructor. If instantiation fails, classId
			// stays null and the event ids built from it read "nullResponse".
			classId = clazz.newInstance().getClassId();
		} catch (Exception ex) {
			//
		}
		this.persistentData = new LinkedList<PendingData>();

	}

	public GoFlowPushTask(String locationId, Class<D> clazz,
			GoFlowPushCallback<D> callback) throws GoFlowException {
		// Retries failed sends by default: SET_RETRY | CLEAR_CACHE is 1 | 4 = 5.
		this(locationId, clazz, SET_RETRY | CLEAR_CACHE, callback);
	}

	/**
	 * Queues the item without starting or waking the sender thread. A thread that is already
	 * running publishes it at the latest when its 10 s wait ends, because the queue is then not
	 * empty; otherwise it waits until a sendData call starts one.
	 */
	public synchronized long bufferData(D data) throws GoFlowException {
		if (data == null)
			throw new GoFlowException(HttpURLConnection.HTTP_BAD_REQUEST,
					"Null CS data");
		if (data.getCrowdSourcedLocation() == null
				|| data.getCrowdSourcedLocation().getId() == null
				|| data.getCrowdSourcedLocation().getId().equals("")) {
			throw new GoFlowException(HttpURLConnection.HTTP_BAD_REQUEST,
					"Null or empty location");
		}
		if (data.getCrowdSourcedValue() == null) {
			throw new GoFlowException(HttpURLConnection.HTTP_BAD_REQUEST,
					"Null or empty value");
		}
		// The item must belong to the location this task was built for. The IDs are compared with
		// equals, so case matters.
		if (!data.getCrowdSourcedLocation().getId().equals((locationId))) {
			throw new GoFlowException(HttpURLConnection.HTTP_BAD_REQUEST,
					"locationId of CS data does not match");
		}

		// Device maker, model and ID are written into the item itself, so they are part of the
		// JSON.
		DeviceInfo dit=GoFlowFactory.getSingleton().getDeviceInfo();
		data.setDeviceMaker(dit.getDeviceMaker());
		data.setDeviceModel(dit.getDeviceModel());
		data.setDeviceId(dit.getDeviceUID().toString());

		GsonBuilder builder = new GsonBuilder();
		builder.serializeSpecialFloatingPointValues();
		builder.addDeserializationExclusionStrategy(new GoFlowExclusionStrategy());
		builder.addSerializationExclusionStrategy(new GoFlowExclusionStrategy());
		builder.excludeFieldsWithModifiers(Modifier.TRANSIENT); // Exclude transient fields from the JSON serialization
		Gson gson = builder.create();
		// The UID is set before toJson so it is part of the serialized content.
		data.setUID();
		String content = gson.toJson(data);
		// getBytes() without a charset encodes with the platform default.
		PendingData pd = new PendingData(content.getBytes());

		synchronized(persistentData) {
			String id = classId + "Response";
			// The factory is told about the item under its request ID, location and event id
			// before it is queued. flushPersistentData later passes the same ID to dataSent once
			// the item is published.
			GoFlowFactory.getSingleton().pendingDataSend(""+pd.getRequestId(),locationId,id,content);
			persistentData.add(pd);
			return pd.getRequestId();
		}
	}
	
	public synchronized long sendData(D data) throws GoFlowException {
		if (data == null)
			throw new GoFlowException(HttpURLConnection.HTTP_BAD_REQUEST,
					"Null CS data");
		if (data.getCrowdSourcedLocation() == null
				|| data.getCrowdSourcedLocation().getId() == null
				|| data.getCrowdSourcedLocation().getId().equals("")) {
			throw new GoFlowException(HttpURLConnection.HTTP_BAD_REQUEST,
					"Null or empty location");
		}
		if (data.getCrowdSourcedValue() == null) {
			throw new GoFlowException(HttpURLConnection.HTTP_BAD_REQUEST,
					"Null or empty value");
		}
		if (!data.getCrowdSourcedLocation().getId().equals((locationId))) {
			throw new GoFlowException(HttpURLConnection.HTTP_BAD_REQUEST,
					"locationId of CS data does not match");
		}

		// A sender thread is started only when sendThreadOn is FALSE. The new thread sets it to
		// TRUE itself once it runs.
		synchronized(sendThreadOn) {
			if (!sendThreadOn) {
				Thread t=new Thread() {
					 public void run() {
						String id = classId + "Response";
						sendThreadOn=Boolean.TRUE;
						while(true) {
							try {
								flushPersistentData(id);
								synchronized(moreData) {
									// If sendData queued more data during the flush, the flag is
									// cleared and the loop flushes again without waiting.
									if (moreDataSent) {
										moreDataSent = false;
										continue;
									}
									try {
										long enter=System.currentTimeMillis();
										// Waits up to 10 s for more data; an early return is
										// treated as a notify and the loop flushes again. After a
										// full 10 s idle with nothing queued the thread marks
										// itself stopped and exits.
										moreData.wait(10000);
										if (System.currentTimeMillis()-enter<10000 || !persistentData.isEmpty()) 
											continue;
										synchronized(sendThreadOn) {
											sendThreadOn=Boolean.FALSE;
										}
										return;
									} catch (Exception ex) {
										synchronized(sendThreadOn) {
											sendThreadOn=Boolean.FALSE;
										}
										return;
									}
								}
							} catch (Exception ex) {
								synchronized(sendThreadOn) {
									sendThreadOn=Boolean.FALSE;
								}
							}
						}
					 }
				};
				t.start();
				
			}
		}
		
		DeviceInfo dit=GoFlowFactory.getSingleton().getDeviceInfo();
		data.setDeviceMaker(dit.getDeviceMaker());
		data.setDeviceModel(dit.getDeviceModel());
		data.setDeviceId(dit.getDeviceUID().toString());

		GsonBuilder builder = new GsonBuilder();
		builder.serializeSpecialFloatingPointValues();
		builder.addDeserializationExclusionStrategy(new GoFlowExclusionStrategy());
		builder.addSerializationExclusionStrategy(new GoFlowExclusionStrategy());
		builder.excludeFieldsWithModifiers(Modifier.TRANSIENT); // Exclude transient fields from the JSON serialization
		Gson gson = builder.create();
		data.setUID();
		String content = gson.toJson(data);
		PendingData pd = new PendingData(content.getBytes());

		synchronized(persistentData) {
			String id = classId + "Response";
			GoFlowFactory.getSingleton().pendingDataSend(""+pd.getRequestId(),locationId,id,content);
			persistentData.add(pd);
			// The flag is set and the notify sent inside the moreData lock, which the thread also
			// holds while it checks the flag and waits.
			synchronized(moreData) {
				moreDataSent = true;
				moreData.notify();
			}
			final long delayedId = pd.getRequestId();
			// Without connectivity, the caller learns at once that the item is delayed. The
			// callback runs on its own thread, so it is not called while this method holds its
			// locks.
			if (!GoFlowFactory.getSingleton().hasNetworkConnectivity()) {
				Thread t = new Thread() {
					public void run() {
						callback.delayedPush(delayedId);
					}
				};
				t.start();
			}

		
			return pd.getRequestId();
		}
	}
	
	/**
	 * Asks the factory's sender client to stop and ignores any exception. This method does not
	 * touch persistentData or sendThreadOn.
	 */
	public void terminate() {
		try {
			GoFlowFactory.getSingleton().getSenderClient().terminate();
		} catch (Exception ex) {
			
		}
	}

	/**
	 * Sends all pending data and requeues the failed sendings
	 */
	private void flushPersistentData(String id) {
		boolean success = false;
		// Runs until the queue is empty. Failed items go to requestsFailed instead of back into
		// the queue, so a send that keeps failing cannot keep this loop busy.
		while (!persistentData.isEmpty()) {
	
			System.out.println("XXX DBG flushPersistentData 1");
			// Called before every poll, so an item leaves the queue only after this call returns.
			GoFlowFactory.getSingleton().waitNetworkConnectivity();
			PendingData pd;
			// Polled under the queue's lock because sendData and bufferData append from other
			// threads.
			synchronized (persistentData) {
				pd = persistentData.poll();
			}
			System.out.println("XXX DBG flushPersistentData 2");

			if (pd!=null) {

				// Send the data
				try {
					System.out.println("XXX DBG flushPersistentData 3 "+GoFlowFactory.getSingleton());
					System.out.println("XXX DBG flushPersistentData 3 "+GoFlowFactory.getSingleton().getSenderClient());
					GoFlowFactory.getSingleton().getSenderClient().publishEvent(pd.getRequestId(), locationId, id, pd.getData(), this);
					System.out.println("XXX DBG flushPersistentData 4");
					// Tells the factory that the ID given to pendingDataSend has been published.
					GoFlowFactory.getSingleton().dataSent(""+pd.getRequestId());
					this.successfull=true;
					success = true;
				} catch (GoFlowException ex) {
					System.out.println("XXX DBG flushPersistentData 5");
					ex.printStackTrace();
					System.out
							.println("Unable to send crowdsourced data, will retry later reason: "
									+ ex.getMessage());
					success = false;
				} catch (NullPointerException e) {
					System.out.println("XXX DBG flushPersistentData 6");
					System.out
							.println("Unable to send crowdsourced data, will retry later reason: "
									+ e.getMessage());
					e.printStackTrace();
					// A NullPointerException or other unexpected error is handled like a failed
					// send for the polled item, which has already left the queue.
					success = false;
				} catch (Exception e) {
					System.out.println("XXX DBG flushPersistentData 7");
					System.out
							.println("Unable to send crowdsourced data, will retry later reason: "
									+ e.getMessage());
					e.printStackTrace();
					success = false;
				}
			}

			// Do a callback with the result code
			if (pd==null) 
				break;
			
			// Each attempt is reported once. Success gives successPush. On failure with SET_RETRY
			// set, the item is kept for a retry and reported with delayedPush; otherwise
			// failedPush is called and the item is dropped. With options 5, 5 & 1 = 1, so failures
			// are retried.
			if (success)
				callback.successPush(pd.getRequestId());
			else {
				if ((options & SET_RETRY) == SET_RETRY) {
					this.requestsFailed.add(pd);
					callback.delayedPush(pd.getRequestId());
				} else
					callback.failedPush(pd.getRequestId());
			}
			if (success) {
				// Check with rewards
				mIncentiveManager = GoFlowFactory.getSingleton().getIncentiveManager();

				// The manager is fetched from the factory on every success and may be null.
				if(mIncentiveManager != null) {
					mIncentiveManager.newCrowdsourcingInfo();
				}
			}
			
		}

		synchronized (persistentData) {
			if (requestsFailed.size() > 0) {
				// Requeued items keep the sender thread running; it flushes them again once its
				// 10 s wait ends.
				persistentData.addAll(requestsFailed);
				// Cleared right after the copy, so an item is requeued once per failed attempt.
				requestsFailed.clear();
				synchronized(moreData) {
					moreData.notify();
				}
			}
		}
	}
	
	/**
	 * The factory's manager replaces this value at the next successful send.
	 */
	protected void setIncentiveMgr(IncentiveManager iMgr)
	{
		this.mIncentiveManager  = iMgr;

	}

	/**
	 * One queued item: the serialized JSON bytes and the request ID that the callback and the
	 * factory receive for it.
	 */
	protected class PendingData {

		byte[] data;

		long requestId;

		public PendingData(byte[] data) {
			this.data = data;
			// The ID is the current time in milliseconds, moved past the last ID issued when the
			// clock has not advanced. For example, two items built at time 1000 get 1000 and 1001.
			// A third built at 1001 gets 1002, because 1001 is not above the last ID.
			synchronized(lockRequestId) {
				this.requestId = System.currentTimeMillis();
				if (this.requestId<=cptPendingData) {
					cptPendingData++;
					this.requestId=cptPendingData;
				} else
					cptPendingData=this.requestId;
			}
		}

		// ************************************************************************
		// getXXX
		// ************************************************************************
		public byte[] getData() {
			return data;
		}

		public long getRequestId() {
			return requestId;
		}

	}

	/**
	 * Left empty: flushPersistentData judges success by whether publishEvent throws.
	 */
	@Override
	public void eventPublicatonSucceeded() {
		//
	}

	@Override
	public void eventPublicatonFailed() {
		//
	}

}
