/*
 * Unchecked RuntimeException subclass, extended by InvalidPayloadException, that forwards nothing,
 * a message or a cause.
 */
package com.zallador.is.rest.openapi.exception;

public class UncheckedServiceException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;

	public UncheckedServiceException() {
		super();
	}

	public UncheckedServiceException(String msg) {
		super(msg);
	}

	public UncheckedServiceException(Throwable t) {
		super(t);
	}
}
