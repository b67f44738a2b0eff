/*
 * Holds the string constants for quiescing: the config file name, the startup mode property, the
 * mode names and the keys saved in the config file.
 */
package com.wm.app.b2b.server.quiesce.framework;

/**
 * Helper class to store the constants used by Quiesce Framework
 *
 */
public interface QuiesceModeConstants {
	
	public static final String QUIESCE_CONFIG_FILE_NAME = "quiesce.cnf";
	/**
	 * Read once when the manager is created; only "true" starts the server quiesced, and the
	 * property is then cleared.
	 */
	public static final String QUIESCE_MODE_INDICATOR = "watt.server.quiesce.mode";
	public static final String MODE_ACTIVE = "ACTIVE";
	public static final String MODE_QUIESCE = "QUIESCE";
	public static final String QUIESCE_PACKAGE = "package";
	public static final String QUIESCE_PORT = "quiesceport";
	public static final String PORT_ALIAS = "portAlias";
	public static final String SYSTEMTASKS_DISABLED = "systemTasksDisabled";
	public static final String AUDITING_DISABLED = "auditingDisabled";
	public static final String ALERTING_DISABLED = "alertingDisabled";
	public static final String STATISTICS_DATA_COLLECTOR_DISABLED = "statisticsDataCollectorDisabled";
}
