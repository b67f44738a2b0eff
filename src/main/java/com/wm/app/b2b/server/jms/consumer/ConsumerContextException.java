package com.wm.app.b2b.server.jms.consumer;

/**
 * This class is used to terminate the thread / message loop.
 * 
 */
public class ConsumerContextException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 */
	public ConsumerContextException(String message) {
		// Thrown from the message loop to end the consumer; run then stops the trigger and does
		// not restart it.
		super(message);
	}

}
