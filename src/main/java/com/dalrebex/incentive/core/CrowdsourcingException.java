/*
 * Checked exception for crowdsourcing errors, carrying a message and optionally the underlying
 * cause.
 */
package com.dalrebex.incentive.core;

public class CrowdsourcingException extends Exception {

	private static final long serialVersionUID = 1274996481976381615L;

	public CrowdsourcingException (String message){
		super(message);
	}
	
	public CrowdsourcingException (String message, Throwable cause) {
		super(message, cause);
	}
}
