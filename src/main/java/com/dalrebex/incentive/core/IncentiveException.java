/*
 * Checked exception for incentive managers, for example on repeated initialization.
 */
package com.dalrebex.incentive.core;

public class IncentiveException extends Exception {

	private static final long serialVersionUID = 8731527602406896561L;

	public IncentiveException (String message){
		super(message);
	}
}
