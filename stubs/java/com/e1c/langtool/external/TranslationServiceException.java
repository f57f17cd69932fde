package com.e1c.langtool.external;

/**
 * Stand-in for the Language Tool's exception for an error of a translation service.
 */
public class TranslationServiceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TranslationServiceException(String message) {
		super(message);
	}

	public TranslationServiceException(Throwable cause) {
		super(cause);
	}

}
