/*
 * Checked exception that carries an integer error code along with its message, so callers can
 * branch on the code instead of parsing text. The constants below are the codes the crowdsourcing
 * layer uses, and the code can be replaced after construction.
 */
package com.dalrebex.crowdsource.core;

public class GoFlowException extends Exception 
{
	
	private static final long serialVersionUID = -2838326165854335224L;

	public static final int UNDEFINED_SERVER_ERROR 		= 601 ;
	public static final int INVALID_SESSION 			= 602 ;
	public static final int NETWORK_ERROR 				= 603 ;
	public static final int OTHER_ERROR	 				= 604 ;
	public static final int LOGIN_ERROR 				= 605 ;
	public static final int UNABLE_TO_PROCEED			= 606 ;
	public static final int USER_ALREEADY_REGISTERED	= 610 ;
	public static final int PWD_GENERATION_ERROR		= 611 ;
	public static final int CANNOT_UPDATE_EXISTING_USER	= 612 ;
	public static final int CANNOT_CREATE_USER			= 613 ;
	public static final int NOT_INITIALIZED				= 620 ;
	
	public static final int INVALID_PARAMETERS			= 400 ;
	public static final int NOT_AUTHORIZED				= 401 ;
	

	
	
	
	/**
	 * Not final: setCode may change it after the exception is built.
	 */
	private int code ;

	public GoFlowException(int code, String errMessage)
	{
		super(errMessage) ;
		this.code = code ;
		
	}

	 /**
	 * @return the code
	 */
	public int getCode() {
		return code;
	}

	/**
	 * @param code the code to set
	 */
	public void setCode(int code) {
		this.code = code;
	}



	
}
