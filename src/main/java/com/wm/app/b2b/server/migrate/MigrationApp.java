package com.wm.app.b2b.server.migrate;

import java.util.ArrayList;
import java.util.List;

/**
 * State of the running migration: its front end and the events that the migrators record.
 */
public class MigrationApp {

	private static UserFeedbackProvider userFeedbackProvider;
	private static final List<MigrationEvent> events = new ArrayList<MigrationEvent>();
	private static volatile boolean migrating;

	private MigrationApp() {
	}

	public static UserFeedbackProvider getUserFeedbackProvider() {
		return userFeedbackProvider;
	}

	public static void setUserFeedbackProvider(UserFeedbackProvider provider) {
		userFeedbackProvider = provider;
	}

	public static synchronized void addMigrationEvent(MigrationEvent event) {
		events.add(event);
		if (userFeedbackProvider != null) {
			userFeedbackProvider.logDebugMessage(event.toString());
		}
	}

	public static synchronized List<MigrationEvent> getMigrationEvents() {
		return new ArrayList<MigrationEvent>(events);
	}

	public static synchronized int getUnsuccessfulEventCount() {
		int count = 0;
		for (MigrationEvent e : events) {
			if (!e.isSuccessful()) {
				count++;
			}
		}
		return count;
	}

	/** True while the migrators run, false while the clients gather input. */
	public static boolean isMigrating() {
		return migrating;
	}

	public static void setMigrating(boolean isMigrating) {
		migrating = isMigrating;
	}
}
