package com.e1c.langtool.external;

/**
 * Stand-in for the Language Tool's exception for a translation service that cannot be reached.
 */
public class ServiceUnavailableException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ServiceUnavailableException(String message) {
		super(message);
	}

	public ServiceUnavailableException(Throwable cause) {
		super(cause);
	}

}
