/*
 * Sends a crowdsourcing request and listens for request and response events of one location
 * through the factory's publisher and subscriber clients. Event ids join a class ID with "Request"
 * or "Response". Each send, start or stop runs on a new short-lived thread that obtains its client
 * lazily and resets it to null on failure. The constructor reads the public CLASS_VERSION fields
 * of the data's location and value classes. eventPublished compares these with the versions inside
 * each incoming response before decoding it and handing the result to the callback.
 */
package com.dalrebex.crowdsource.core;

import com.dalrebex.crowdsource.data.GoFlowData;
import com.dalrebex.crowdsource.data.GoFlowLocation;
import com.dalrebex.crowdsource.data.GoFlowRequest;
import com.dalrebex.crowdsource.data.GoFlowValue;
import com.dalrebex.revent.client.CallbackPublisher;
import com.dalrebex.revent.client.CallbackSubscriber;
import com.dalrebex.revent.client.EventPublisherClient;
import com.dalrebex.revent.client.EventSubscriberClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 
 * @param <D>
 *            Crowdsourced data class
 */
public class GoFlowRequestTask<D extends GoFlowData, R extends GoFlowRequest> extends Thread implements CallbackPublisher, CallbackSubscriber {
	String classId = null;
	EventPublisherClient requestSender = null;
	EventSubscriberClient requestReceiver = null;
	EventSubscriberClient dataReceiver = null;
	private String locationId;
    
	private Class<D> clazz;
	private GoFlowRequest csRequest;
	private GoFlowRequestCallback<D,R> callback;
	private List<D> results;
	private Integer locationClassVersionNumber;
	private Integer valueClassVersionNumber;

	public GoFlowRequestTask(Class<D> clazz, GoFlowRequest request, GoFlowRequestCallback<D,R> callback) {
		this.csRequest = request;
		this.callback = callback;
		this.clazz = clazz;
		D temp = null;
		
		// Retrieve current version number from the classes
		try {
			temp = clazz.newInstance();
			classId = temp.getClassId();
		} catch (Exception ex) {
			temp = null;
		}
		// A version stays null when the data, location or value class cannot be instantiated or
		// has no public CLASS_VERSION field; a null later sends the response check into its catch.
		if (temp != null)
			try {
				Class<GoFlowLocation> locationCls=(Class<GoFlowLocation>)temp.locationClass();
				GoFlowLocation tmpLoc=locationCls.newInstance();
				Field f=locationCls.getField("CLASS_VERSION");
				locationClassVersionNumber=(Integer)f.get(tmpLoc);
			} catch (Exception ex2) {
				locationClassVersionNumber=null;
			}
		if (temp != null)
			try {
				Class<GoFlowValue> valueCls=(Class<GoFlowValue>)temp.dataClass();
				GoFlowValue tmpVal=valueCls.newInstance();
				Field f=valueCls.getField("CLASS_VERSION");
				valueClassVersionNumber=(Integer)f.get(tmpVal);
			} catch (Exception ex2) {
				valueClassVersionNumber=null;
			}
	}
	
	/**
	 * Publishes the request from a background thread, using the request's own class ID and
	 * location ID. The publisher is started only when none is held yet.
	 */
	public void sendRequest() {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				GsonBuilder builder = new GsonBuilder();
				builder.addDeserializationExclusionStrategy(new GoFlowExclusionStrategy());
				builder.addSerializationExclusionStrategy(new GoFlowExclusionStrategy());
				builder.excludeFieldsWithModifiers(Modifier.TRANSIENT); // Exclude transient fields from the JSON serialization
				Gson gson = builder.create();
				// A new UID is set on every send, before serialization.
				csRequest.setUID();
				String request=gson.toJson(csRequest);
				locationId=csRequest.getLocationId();
				String id = csRequest.getClassId() + "Request";
				// If the start fails, the field returns to null so a later sendRequest tries
				// again, and the callback gets failedPull.
				if (requestSender==null) {
					requestSender=GoFlowFactory.getSingleton().getSenderClient();
					try {
						requestSender.startPublisher(locationId);
					} catch (GoFlowException ex) {
						ex.printStackTrace();
						requestSender=null;
						notifyCallback(false, false);
						return;
					}
				}
				try {
					// The current time in milliseconds is passed as the event's ID; a publish
					// failure is reported as failedPull.
					requestSender.publishEvent(System.currentTimeMillis(),locationId,id,request.getBytes(),GoFlowRequestTask.this);
				} catch (GoFlowException ex) {
					ex.printStackTrace();
					notifyCallback(false,false);
				}
			}
		};
		
		Thread t = new Thread(run);
		t.start();
	}

	/**
	 * Responses are subscribed under classId, taken from the data class D, whereas requests use
	 * the class ID of csRequest.
	 */
	public void startListeningForData() {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				locationId=csRequest.getLocationId();
				String id = classId + "Response";
				// A second call while a subscription is held does nothing. A failed registration
				// clears the field and reports failedPull.
				if (dataReceiver==null) {
					dataReceiver=GoFlowFactory.getSingleton().getReceiverClient();
					try {
						dataReceiver.registerSubscriber(locationId, id, GoFlowRequestTask.this);
					} catch (Exception ex) {
						ex.printStackTrace();
						dataReceiver=null;
						notifyCallback(false,false);
					}
				}
			}
			
		};
		
		Thread t = new Thread(run);
		t.start();
	}
	
	public void stopListeningForData() {
		Runnable run = new Runnable() {
			
			@Override
			public void run() {
				locationId=csRequest.getLocationId();
				String id = classId + "Response";
				if (dataReceiver!=null) {
					try {
						dataReceiver.unregisterSubscriber(locationId, id);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					// Cleared even if unregistering throws, so listening can be started again
					// afterwards.
					dataReceiver=null;
				}
			}
			
		};
		
		Thread t = new Thread(run);
		t.start();
	}
	
	public void startListeningForRequests() {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				locationId=csRequest.getLocationId();
				String id = csRequest.getClassId() + "Request";
				if (requestReceiver==null) {
					requestReceiver=GoFlowFactory.getSingleton().getReceiverClient();
					try {
						requestReceiver.registerSubscriber(locationId, id, GoFlowRequestTask.this);
					} catch (Exception ex) {
						requestReceiver=null;
						notifyCallback(false,false);
					}
				}
			}
		};
		
		Thread t = new Thread(run);
		t.start();
	}

	public void stopListeningForRequests() {
		Runnable run = new Runnable() {
			
			@Override
			public void run() {
				locationId=csRequest.getLocationId();
				String id = csRequest.getClassId() + "Request";
				if (requestReceiver!=null) {
					try {
						requestReceiver.unregisterSubscriber(locationId, id);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					requestReceiver=null;
				}
			}
		};
		
		Thread t = new Thread(run);
		t.start();
	}

	
	/**
	 * A success without results still ends in failedPull; with a null callback, nothing is called.
	 */
	public void notifyCallback(boolean success, boolean moreInfo) {
		if (success) {
			if (callback!=null) {
				if (results!=null)
					callback.updatePull(results,moreInfo);
				else
					callback.failedPull();
			}
		} else
			if (callback!=null)
				callback.failedPull();
	}

	public void notifyCallbackInvalid(boolean version1, boolean version2) {
		// Unlike notifyCallback, this does not check callback for null.
		callback.invalidVersion(version1, version2);
	}
	
	@Override
	public void eventPublicatonSucceeded() {
	}

	@Override
	public void eventPublicatonFailed() {
	}

	@Override
	public void eventPublished(String location, String id, long time, boolean moreEvents, byte[] content) {
		// A null payload is reported as failedPull, with moreEvents passed through.
		if (content==null) {
			notifyCallback(false,moreEvents);
			return;
		}
		String jsonContent=new String(content);
		// The suffix of the event id chooses the path: Request payloads are decoded into the
		// runtime class of csRequest, and Response payloads into D after a version check. Any
		// other id is ignored.
		if (id.endsWith("Request")) 
			try {
				GsonBuilder builder = new GsonBuilder();
				builder.addDeserializationExclusionStrategy(new GoFlowExclusionStrategy());
				builder.addSerializationExclusionStrategy(new GoFlowExclusionStrategy());
				builder.excludeFieldsWithModifiers(Modifier.TRANSIENT); // Exclude transient fields from the JSON serialization
				Gson gson = builder.create();
				GoFlowRequest data=gson.fromJson(jsonContent,csRequest.getClass());
				if (data!=null) 
					((GoFlowRequestCallback)callback).receiveRequest(data,moreEvents);
			} catch (Exception ex ) {
				//
			}
		else
			if (id.endsWith("Response")){
				boolean version1Ok=true;
				boolean version2Ok;
				try {
					JsonObject obj = new JsonParser().parse(jsonContent).getAsJsonObject();
		            Integer version1=null;
		            JsonElement elem1=obj.getAsJsonObject("crowdSourcedLocation").get("CLASS_VERSION");
		            if (elem1!=null) {
		            	try {
		            		// Read as a string and parsed, so a number or a quoted number both
		            		// work; anything unparsable becomes null.
		            		version1=Integer.parseInt(elem1.getAsString());
		            	} catch (Exception ex) {
		            		version1=null;
		            	}
		            }
		            Integer version2=null;
		            JsonElement elem2=obj.getAsJsonObject("crowdSourcedValue").get("CLASS_VERSION");
		            if (elem2!=null) {
		            	try {
		            		version2=Integer.parseInt(elem2.getAsString());
		            	} catch (Exception ex) {
		            		version2=null;
		            	}
		            }
					version1Ok=(version1.intValue()==locationClassVersionNumber.intValue());
					version2Ok=(version2.intValue()==valueClassVersionNumber.intValue());
				} catch (Exception ex) {
					// Missing or unreadable version information: keep the checks done so far
					version2Ok=true;
				}
				try {
					if ((version1Ok)&&(version2Ok)) {
						GsonBuilder builder = new GsonBuilder();
						builder.addDeserializationExclusionStrategy(new GoFlowExclusionStrategy());
						builder.addSerializationExclusionStrategy(new GoFlowExclusionStrategy());
						builder.excludeFieldsWithModifiers(Modifier.TRANSIENT); // Exclude transient fields from the JSON serialization
						Gson gson = builder.create();
						D data=gson.fromJson(jsonContent,clazz);
						if (data==null)
							notifyCallback(false,moreEvents);
						else {
							// Each response replaces results with a one-element list, so
							// updatePull receives one item per event.
							results=new ArrayList<D>();
							results.add(data);
							notifyCallback(true,moreEvents);
						}
					} else
						notifyCallbackInvalid(version1Ok,version2Ok);
				} catch (Exception ex) {
					//
				}
			}
	}

}
