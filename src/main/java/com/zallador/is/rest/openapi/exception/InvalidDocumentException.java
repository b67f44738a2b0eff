/*
 * Unchecked exception built on LocalizedRuntimeException. Each constructor only forwards to a
 * super constructor, either with a plain message or with resource bundle details for a localized
 * message.
 */
package com.zallador.is.rest.openapi.exception;

import com.wm.util.LocalizedRuntimeException;

public class InvalidDocumentException extends LocalizedRuntimeException {

	private static final long serialVersionUID = 1L;

	public InvalidDocumentException() {
		super();
	}

	public InvalidDocumentException(String msg) {
		super(msg);
	}

	public InvalidDocumentException(String bundleBaseName, String bundleKey, String substitution,
			ClassLoader theBundleClassLoader) {
		super(bundleBaseName, bundleKey, substitution, theBundleClassLoader);
	}
	
	/**
	 * Passes null as the third super argument, between the bundle key and the substitution array.
	 */
	public InvalidDocumentException(Class bundleClass, String bundleKey, Object[] subs) {
		super(bundleClass, bundleKey, null, subs);
	}
}
