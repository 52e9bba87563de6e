/*
 * Abstract request for data about one location, carrying the location and the class of the
 * expected value. setUID stamps the client time and a wrapping static counter into a uid.
 * getClassId follows the same CS_CLASS_ID-or-class-name rule as the record base, and the expose
 * annotations mark which fields are meant to be exposed.
 */
package com.dalrebex.crowdsource.data;

import java.lang.reflect.Field;

public abstract class GoFlowRequest<L extends GoFlowLocation, V extends GoFlowValue> {

	private long client_timestamp = 0;
	private String uid = "";
	@DoNotExpose
	private static int cpt = 0;

	@DoExpose
	private L crowdSourcedLocation;

	@DoNotExpose
	private Class<V> clazzValue;

	public GoFlowRequest(L location, Class<V> clazz) {
		this.crowdSourcedLocation = location;
		this.clazzValue = clazz;
	}

	public String getLocationId() {
		// Throws NullPointerException if the request was constructed with a null location.
		return crowdSourcedLocation.getId();
	}

	public String getClassId() {
		String classId = null;
		try {
			Field fClassId = getClass().getDeclaredField("CS_CLASS_ID");
			if (fClassId != null) {
				classId = (String) fClassId.get(this);
			}
		} catch (Exception e) {
			classId = null;
		}
		if (classId == null) {
			classId = getClass().getCanonicalName().replace(".", "");
		}
		return classId;
	}

	public long getClientTimestamp() {
		return client_timestamp;
	}

	public String getUID() {
		return uid;
	}

	public void setUID() {
		// Unlike in GoFlowData, the time is stamped here, so the uid prefix always equals
		// getClientTimestamp.
		client_timestamp = System.currentTimeMillis();
		this.uid = client_timestamp + "." + GoFlowRequest.cpt;
		GoFlowRequest.cpt = (++GoFlowRequest.cpt) % 10000;
	}
}
