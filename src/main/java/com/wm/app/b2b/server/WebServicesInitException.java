/*
 * Unchecked exception for web services startup failure; WSStackWebServicesFacade.init wraps any
 * exception it catches in one through the cause constructor.
 */
package com.wm.app.b2b.server;

public class WebServicesInitException extends RuntimeException {

	public WebServicesInitException() {
		super();
	}

	public WebServicesInitException(String message) {
		super(message);
	}

	public WebServicesInitException(Throwable cause) {
		super(cause);
	}

	public WebServicesInitException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Also passes through RuntimeException's control over suppression and stack-trace capture.
	 */
	public WebServicesInitException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
