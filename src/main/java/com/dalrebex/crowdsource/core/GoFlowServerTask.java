/*
 * Fetches monitored data for one location from the factory: synchronously as an array of D, or
 * asynchronously through a GoFlowServerCallback. Both paths pass the stored freshness, which is -1
 * when none was given.
 */
package com.dalrebex.crowdsource.core;

import com.dalrebex.crowdsource.data.GoFlowData;

/**
 * 
 * 
 * D data class
 */
public abstract class GoFlowServerTask<D extends GoFlowData> {
	String locationId = null;
	int freshness = -1;
	private Class<D> clazz;

	public GoFlowServerTask(Class<D> clazz, String location) {
		this.clazz = clazz;
		this.locationId = location;
	}

	public GoFlowServerTask(Class<D> clazz, String location, int freshness) {
		this.clazz = clazz;
		this.locationId = location;
		this.freshness = freshness;
	}

	public D[] execute() throws GoFlowException {
		return (D[]) GoFlowFactory.getSingleton().getMonitoredData(locationId,
				false, freshness, clazz);
	}

	public void executeAsync(GoFlowServerCallback callback) {
		try {
			GoFlowFactory.getSingleton().getMonitoredDataAsync(locationId,
				false, freshness, clazz, callback);
		} catch (GoFlowException ex) {
			// A GoFlowException from the async call is reported through the same callback instead
			// of propagating.
			callback.failedServer();
		}
	}

}
