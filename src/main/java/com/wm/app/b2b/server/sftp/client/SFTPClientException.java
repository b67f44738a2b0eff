/*
 * Signals SFTP client failures in three forms: a plain message, a wrapped cause, or a key of a
 * resource bundle class that LocalizedException resolves together with a source id and optional
 * substitution values.
 */
package com.wm.app.b2b.server.sftp.client;

import com.wm.util.LocalizedException;

/**
 * A failure of the SFTP client (aliases, host keys, connection, authentication), with a message
 * from SFTPClientExceptionBundle.
 */
public class SFTPClientException extends LocalizedException {

	private static final long serialVersionUID = 1L;

	public SFTPClientException(String message) {
		super(message);
	}

	public SFTPClientException(Throwable t) {
		super(t);
	}

	public SFTPClientException(Class bundleClass, String key, String sourceId) {
		super(bundleClass, key, sourceId);
	}

	public SFTPClientException(Class bundleClass, String key, String sourceId, Object parameter) {
		super(bundleClass, key, sourceId, parameter);
	}

	public SFTPClientException(Class bundleClass, String key, String sourceId, Object[] subs) {
		super(bundleClass, key, sourceId, subs);
	}

	/**
	 * Keeps both the cause t and the keyed bundle message with its values subs.
	 */
	public SFTPClientException(Class bundleClass, String key, String sourceId, Throwable t, Object[] subs) {
		super(bundleClass, key, sourceId, t, subs);
	}
}
