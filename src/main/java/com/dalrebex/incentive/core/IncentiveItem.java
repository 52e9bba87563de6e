package com.dalrebex.incentive.core;

/**
 * An incentive shown to the contributor.
 */
public class IncentiveItem {

	/**
	 * Set once by the constructor. Nothing here changes it afterwards.
	 */
	private String incentiveText;

	public IncentiveItem(String incentiveText) {
		this.incentiveText = incentiveText;
	}

	public String getIncentiveText() {
		return incentiveText;
	}
}
