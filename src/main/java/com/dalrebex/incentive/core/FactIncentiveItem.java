/*
 * Incentive item pairing its text, passed to IncentiveItem, with a CSLocation.
 */
package com.dalrebex.incentive.core;

public class FactIncentiveItem extends IncentiveItem{
	CSLocation location;
	
	public FactIncentiveItem(CSLocation location, String incentiveText){
		super(incentiveText);
		this.location = location;
	}
}
