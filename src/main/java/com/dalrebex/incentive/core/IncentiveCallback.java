/*
 * Receiver to which an incentive manager hands each new incentive item.
 */
package com.dalrebex.incentive.core;

public abstract interface IncentiveCallback {

	  public abstract void handleNewIncentive(IncentiveItem item);
}
