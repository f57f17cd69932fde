package com.e1c.langtool.external;

/**
 * Stand-in for the Language Tool's exception for an access key that the service refuses.
 */
public class InvalidAccessKeyException extends TranslationServiceException {

	private static final long serialVersionUID = 1L;

	public InvalidAccessKeyException(String message) {
		super(message);
	}

}
