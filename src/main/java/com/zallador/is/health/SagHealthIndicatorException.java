package com.zallador.is.health;

/**
 * Thrown when a health indicator cannot be registered, read, saved or checked.
 */
public class SagHealthIndicatorException extends Exception {

	private static final long serialVersionUID = 1L;

	public SagHealthIndicatorException(String message) {
		super(message);
	}

	public SagHealthIndicatorException(Throwable cause) {
		super(cause);
	}
}
