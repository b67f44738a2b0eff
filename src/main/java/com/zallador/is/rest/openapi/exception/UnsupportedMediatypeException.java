/*
 * ServiceException subclass whose constructors each forward directly to a super constructor. They
 * cover a plain message, a cause, and localized forms built from a bundle class, a key, a source
 * id, and optionally a cause and substitution values.
 */
package com.zallador.is.rest.openapi.exception;

import com.wm.app.b2b.server.ServiceException;

public class UnsupportedMediatypeException extends ServiceException {

	private static final long serialVersionUID = 1L;

	public UnsupportedMediatypeException() {
		super();
	}

	public UnsupportedMediatypeException(String msg) {
		super(msg);
	}

	public UnsupportedMediatypeException(Throwable t) {
		super(t);
	}

	/**
	 * Passes an empty string as the source id.
	 */
	public UnsupportedMediatypeException(Class bundleClass, String bundleKey) {
		super(bundleClass, bundleKey, "");
	}

	public UnsupportedMediatypeException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
		super(bundleClass, bundleKey, sourceId, parameter);
	}

	public UnsupportedMediatypeException(Class bundleClass, String bundleKey, String sourceId) {
		super(bundleClass, bundleKey, sourceId);
	}

	public UnsupportedMediatypeException(Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
		super(bundleClass, bundleKey, sourceId, subs);
	}

	public UnsupportedMediatypeException(Class bundleClass, String bundleKey, String sourceId, Throwable t,
			Object[] subs) {
		super(bundleClass, bundleKey, sourceId, t, subs);
	}
}
