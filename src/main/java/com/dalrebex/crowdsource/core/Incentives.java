package com.dalrebex.crowdsource.core;

/**
 * List of all Incentive types supported by CS incentive service
 */


public class Incentives {
	
	/**
	 *  'Fun': indicates that this user is in it for the "fun" in using this app/widget (winning
	 *  		is much less important to him)
	 */
	public static final Integer FUN= new Integer(1);
}
