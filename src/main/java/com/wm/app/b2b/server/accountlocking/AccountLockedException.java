package com.wm.app.b2b.server.accountlocking;

import com.wm.app.b2b.server.AccessException;

/**
 * This exception class represents the exception thrown when a user tries to
 * login into IS when their account is locked.
 */
public class AccountLockedException extends AccessException {

	/**
	 * Inherits serializability from AccessException, so the version id is pinned here.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor AccountLockedException
	 */
	public AccountLockedException() {
	}

	/**
	 * Constructor AccountLockedException
	 * 
	 * @param msg
	 *            The exception message
	 */
	public AccountLockedException(String msg) {
		super(msg);
	}

	/**
	 * Constructor AccountLockedException
	 * 
	 * @param bundle
	 *            The bundle class
	 * @param id
	 *            The bundle key
	 * @param argMsg
	 *            The source id
	 * @param argLoc
	 *            The parameter
	 */
	public AccountLockedException(Class bundle, String id, String argMsg,
			String argLoc) {
		// The message is looked up in the bundle class under the given key; arguments are handed
		// on unchanged.
		super(bundle, id, argMsg, argLoc);
	}

	/**
	 * Constructor AccountLockedException
	 * 
	 * @param bundle
	 *            The bundle class
	 * @param id
	 *            The bundle key
	 * @param arg
	 *            The source id
	 */
	public AccountLockedException(Class bundle, String id, String arg) {
		super(bundle, id, arg);
	}

	/**
	 * Constructor AccountLockedException
	 * 
	 * @param bundle
	 *            The bundle class
	 * @param id
	 *            The bundle key
	 * @param arg
	 *            The source id
	 * @param args
	 *            The arguments
	 */
	public AccountLockedException(Class bundle, String id, String arg,
			Object[] args) {
		super(bundle, id, arg, args);
	}

	/**
	 * Constructor AccountLockedException
	 * 
	 * @param src
	 *            The source
	 */
	public AccountLockedException(Exception src) {
		// Wraps another exception as the cause of the locked-account failure.
		super(src);
	}
}
