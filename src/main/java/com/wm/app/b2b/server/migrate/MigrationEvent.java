/*
 * Records one migrator's result for one item, with all fields fixed at construction. The
 * three-argument constructor marks the event successful with no error, and toString gives the
 * single line that MigrationApp logs as a debug message.
 */
package com.wm.app.b2b.server.migrate;

/**
 * The outcome of migrating one item (a file, an alias, an instance) by one migrator.
 */
public class MigrationEvent {

	private final String migratorName;
	private final String item;
	private final String message;
	private final boolean successful;
	private final String errorMessage;
	private final Throwable error;

	public MigrationEvent(String migratorName, String item, String message) {
		// A success carries neither an error message nor a Throwable.
		this(migratorName, item, message, true, null, null);
	}

	public MigrationEvent(String migratorName, String item, String message, boolean successful,
			String errorMessage, Throwable error) {
		this.migratorName = migratorName;
		this.item = item;
		this.message = message;
		this.successful = successful;
		this.errorMessage = errorMessage;
		this.error = error;
	}

	public String getMigratorName() {
		return migratorName;
	}

	public String getItem() {
		return item;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public Throwable getError() {
		return error;
	}

	public String toString() {
		// Produces, e.g., "[FAILED] jdbc: pool.cnf: copy failed (disk full)"; the part in
		// parentheses appears only when errorMessage is not null.
		return (successful ? "[OK] " : "[FAILED] ") + migratorName + ": " + item + ": " + message
				+ (errorMessage == null ? "" : " (" + errorMessage + ")");
	}
}
