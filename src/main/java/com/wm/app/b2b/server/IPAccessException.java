/*
 * A checked exception; each of its constructors passes its arguments unchanged to the matching
 * Exception constructor.
 */
package com.wm.app.b2b.server;

public class IPAccessException extends Exception {

	private static final long serialVersionUID = 1L;

	public IPAccessException() {
		super();
	}

	/**
	 * arg2 and arg3 are Exception's enableSuppression and writableStackTrace flags.
	 */
	public IPAccessException(String arg0, Throwable arg1, boolean arg2, boolean arg3) {
		super(arg0, arg1, arg2, arg3);
	}

	public IPAccessException(String arg0, Throwable arg1) {
		super(arg0, arg1);
	}

	public IPAccessException(String arg0) {
		super(arg0);
	}

	public IPAccessException(Throwable arg0) {
		super(arg0);
	}

}
