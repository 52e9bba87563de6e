package com.dalrebex.incentive.core;

/**
 * The place a crowdsourced contribution was made.
 */
public class CSLocation {

	/**
	 * Package-private with no setters. Both stay 0 unless set from the same package.
	 */
	double latitude;
	double longitude;
}
