/*
 * Contract for incentive sources: set up with a callback, then notified of each new crowdsourcing
 * contribution.
 */
package com.dalrebex.incentive.core;

public abstract interface IncentiveManager {
	  public abstract void initialize(IncentiveCallback incentiveCallback)
			  throws IncentiveException;
	  
	  public abstract void newCrowdsourcingInfo();
}
