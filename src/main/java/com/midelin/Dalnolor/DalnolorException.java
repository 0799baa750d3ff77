package com.midelin.Dalnolor;

import dalnolor.ErrorCode;

public class DalnolorException extends Exception
{
	private static final long serialVersionUID = 5433981654105034834L;
	
	/**
	 * The error code is fixed at construction, and getCode returns it unchanged for the life of
	 * the exception.
	 */
	protected DalnolorException(ErrorCode code) {
		super();
		cause = code;
	}
	protected DalnolorException(ErrorCode code, String message) {
		super(message);
		cause = code;
	}

	/**
	 * Determines the cause of the exception.
	 * @return The error code of the exception
	 */
	public ErrorCode getCode() { return cause; }
	
	private final ErrorCode cause;
	
}
