package com.e1c.langtool.external;

/**
 * Stand-in for the Language Tool's exception for a quota of the service that is used up.
 */
public class ExceededQuotaException extends TranslationServiceException {

	private static final long serialVersionUID = 1L;

	public ExceededQuotaException(String message) {
		super(message);
	}

}
