/*
 * Exception type for JWT configuration and processing errors; each constructor only forwards its
 * arguments to the matching ServerException constructor.
 */
package com.wm.app.b2b.server.jwt;

import com.wm.util.ServerException;

public class JWTException extends ServerException {

	private static final long serialVersionUID = 961042276963411878L;

	public JWTException() {
		super();
	}

	public JWTException(Throwable t) {
		super(t);
	}

	public JWTException(String msg) {
		super(msg);
	}

	/**
	 * The bundle forms take a resource bundle class and message key, such as
	 * JWTExceptionBundle.JWT_ISSUER_DOES_NOT_EXIST, plus a source id and values substituted into
	 * that message.
	 */
	public JWTException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
		super(bundleClass, bundleKey, sourceId, parameter);
	}

	public JWTException(Class bundleClass, String bundleKey, String sourceId) {
		super(bundleClass, bundleKey, sourceId);
	}

	public JWTException(Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
		super(bundleClass, bundleKey, sourceId, subs);
	}

	public JWTException(Class bundleClass, String bundleKey, String sourceId, Throwable t, Object[] subs) {
		super(bundleClass, bundleKey, sourceId, t, subs);
	}
}
