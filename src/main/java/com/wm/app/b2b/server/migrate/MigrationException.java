package com.wm.app.b2b.server.migrate;

/**
 * Raised when a migration step cannot be carried out.
 */
public class MigrationException extends Exception {

	private static final long serialVersionUID = 1L;

	public MigrationException(String message) {
		super(message);
	}

	public MigrationException(Throwable cause) {
		super(cause == null ? null : cause.getLocalizedMessage(), cause);
	}

	public MigrationException(String message, Throwable cause) {
		super(message, cause);
	}
}
