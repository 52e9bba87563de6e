/*
 * Incentive item carrying only text, handed to the IncentiveItem constructor.
 */
package com.dalrebex.incentive.core;

public class FunIncentiveItem extends IncentiveItem{
	
	public FunIncentiveItem(String incentiveText){
		super(incentiveText);
	}
}
