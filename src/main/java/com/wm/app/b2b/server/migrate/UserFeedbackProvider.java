package com.wm.app.b2b.server.migrate;

import java.io.BufferedReader;

/**
 * The front end of a migration run: it holds the installation data and shows messages, errors
 * and prompts to the user.
 */
public interface UserFeedbackProvider {

	InstallationData getInstallationData();

	/** Shows a message (already formatted) to the user and writes it to the migration log. */
	void displayMessage(String message);

	/** Shows an error (already formatted) to the user and writes it with its cause to the log. */
	void displayError(String message, Throwable cause);

	/** Writes a message to the migration log only. */
	void logDebugMessage(String message);

	/** The reader that prompts are answered from. */
	BufferedReader getReader();

	/** Asks whether the migration goes on after the given error. */
	boolean continueOnError(String errorMessage);
}
