/*
 * Unchecked exception extending UncheckedServiceException that only forwards nothing, a message or
 * a cause.
 */
package com.zallador.is.rest.openapi.exception;

public class InvalidPayloadException extends UncheckedServiceException {

	private static final long serialVersionUID = 1L;

	public InvalidPayloadException() {
		super();
	}

	public InvalidPayloadException(String msg) {
		super(msg);
	}

	public InvalidPayloadException(Throwable t) {
		super(t);
	}
}
