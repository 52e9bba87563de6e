package com.dalrebex.crowdsource.core;

import com.dalrebex.incentive.core.IncentiveCallback;

/*
 * This public interface defines the possible states of the link towards the
 * crowdsourcing platform.
 * 
 */
public interface GoFlowManagerCallback 
{
	

	/**
	 * Called while the link waits for network connectivity.
	 */
	public void crowdsourcingNetworkPending();

	/*
	 * Called when data capture functionality becomes available
	 */
	public void crowdsourcingEnabled();
	
	/*
	 * Called when data capture functionality is not available
	 */
	public void crowdsourcingDisabled();
	
	/**
	 * Used only when an incentive type is passed to initCrowdsourcing.
	 */
	public IncentiveCallback getIncentiveCallback() ;
	
}
