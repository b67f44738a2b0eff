package com.zallador.is.rest.openapi.exception;

/**
 * Unchecked exception for consumer input that is missing or does not fit the API definition
 * (a required parameter, credential or payload that is absent or malformed).
 */
public class InvalidInputException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InvalidInputException(String msg) {
		super(msg);
	}
}
