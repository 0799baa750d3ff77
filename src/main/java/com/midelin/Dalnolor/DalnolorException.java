package com.midelin.Dalnolor;

import dalnolor.Result;

public class DalnolorException extends Exception
{
	private static final long serialVersionUID = 5433981654105034834L;
	
	/**
	 * The error code is fixed at construction, and getCode returns it unchanged for the life of
	 * the exception.
	 */
	protected DalnolorException(Result code) {
		super();
		this.code = code;
	}
	protected DalnolorException(Result code, String message) {
		super(message);
		this.code = code;
	}

	/**
	 * Determines the cause of the exception.
	 * @return The error code of the exception
	 */
	public Result getCode() { return code; }
	
	private final Result code;
	
}
