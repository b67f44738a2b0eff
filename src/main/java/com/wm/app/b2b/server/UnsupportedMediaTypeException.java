/*
 * Declares an unsupported-media-type server exception whose constructors only hand their arguments
 * to ServerException, either as a plain message or as a bundle class, key and source id with
 * optional substitution values.
 */
package com.wm.app.b2b.server;

import com.wm.util.ServerException;

/**
 * The UnsupportedMediaTypeException class is a subclass of ServerException
 * 
 */
public class UnsupportedMediaTypeException extends ServerException {

	public UnsupportedMediaTypeException() {
	}

	public UnsupportedMediaTypeException(String msg) {
		super(msg);
	}

	public UnsupportedMediaTypeException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
		super(bundleClass, bundleKey, sourceId, parameter);
	}
	
	public UnsupportedMediaTypeException(Class bundleClass, String bundleKey, String sourceId) {
		super(bundleClass, bundleKey, sourceId);
	}

	/**
	 * Takes an array of substitution objects, where the other four-argument constructor takes a
	 * single String parameter.
	 */
	public UnsupportedMediaTypeException(Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
		super(bundleClass, bundleKey, sourceId, subs);
	}

}
