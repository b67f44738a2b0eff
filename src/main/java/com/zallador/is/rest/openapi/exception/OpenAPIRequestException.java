/*
 * Unchecked exception whose three constructors pass nothing, a message or a cause to
 * RuntimeException.
 */
package com.zallador.is.rest.openapi.exception;

public class OpenAPIRequestException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public OpenAPIRequestException() {
		super();
	}

	public OpenAPIRequestException(String msg) {
		super(msg);
	}

	public OpenAPIRequestException(Throwable t) {
		super(t);
	}
}
