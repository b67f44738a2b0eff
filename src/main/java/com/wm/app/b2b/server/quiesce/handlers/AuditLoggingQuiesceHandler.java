package com.wm.app.b2b.server.quiesce.handlers;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.quiesce.framework.IS_STATUS;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandler;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandlerReport;
import com.wm.app.b2b.server.quiesce.framework.profile.AssetType;
import com.wm.util.JournalLogger;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * AuditLoggingQuiesceHandler class implements the QuiesceAssetHandler interface
 * to disable all the Audit loggers during quiesce mode and enable them during
 * resume mode
 */
public class AuditLoggingQuiesceHandler implements QuiesceAssetHandler {

	/**
	 * This field holds the list of all loggers that needs to be disabled during
	 * Quiesce and enabled during resume mode
	 */
	List<String> auditLoggerNames = Arrays.asList("Service Logger",
			"ServiceAssoc Logger", "Service Custom Field Logger",
			"Session Logger", "Error Logger", "Document Logger",
			"Security Logger", "Guaranteed Delivery Inbound Logger",
			"Guaranteed Delivery Outbound Logger", "Process Logger",
			"Messaging Logger", "API Gateway Transaction Logger");

	/**
	 * This field stores whether a logger needs to be enabled or not
	 */
	Map<String, Boolean> loggerStatusBeforeDisabling = new HashMap<>();

	@Override
	public QuiesceAssetHandlerReport quiesceAssets(IS_STATUS iStatus) {
		JournalLogger.logDebugPlus(1000, 145);
		ResourceBundle bundle = ResourceBundle
				.getBundle("com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
		QuiesceAssetHandlerReport report = new QuiesceAssetHandlerReport(
				interestedAssetType(), bundle.getString("145.1004"));

		// Loggers are only touched when quiescing from ACTIVE; otherwise the status map stays as
		// it was and resume re-enables only what it records.
		if (iStatus == IS_STATUS.ACTIVE)
			disableAuditLoggers();

		JournalLogger.logInfo(1001, 145);
		return report;
	}

	/**
	 * Disable all loggers
	 */
	private void disableAuditLoggers() {
		/*
		 * Capture the status of each logger before disabling it. This cached
		 * data will let us enable only previously enabled loggers
		 */
		auditLoggerNames.stream().forEach(
				loggerName -> loggerStatusBeforeDisabling.put(loggerName,
						AuditLogManager.isLoggerEnabled(loggerName)));

		// All statuses are captured before any logger is disabled, so a failure part way through
		// still leaves every prior state recorded.
		auditLoggerNames.stream().forEach(logger -> {
			try {
				// An IOException only logs and moves on, so one failing logger does not stop the
				// rest and the report still shows success.
				AuditLogManager.disableLogger(logger);
			} catch (IOException ioException) {
				JournalLogger.logError(9999, 145,
						ioException.getLocalizedMessage());
			}
		});
	}

	/**
	 * Enable all the loggers
	 */
	private void enableAuditLoggers() {
		auditLoggerNames.stream().forEach(logger -> {
			try {
				/*
				 * Only re-enable loggers that were enabled before they were
				 * disabled for quiesce.
				 */
				if (Boolean.TRUE.equals(loggerStatusBeforeDisabling.get(logger))) {
					AuditLogManager.enableLogger(logger);
				}
			} catch (IOException ioException) {
				JournalLogger.logError(9999, 145,
						ioException.getLocalizedMessage());
			}
		});
	}

	@Override
	public QuiesceAssetHandlerReport resumeAssets() {
		JournalLogger.logDebugPlus(1002, 145);
		ResourceBundle bundle = ResourceBundle
				.getBundle("com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
		QuiesceAssetHandlerReport report = new QuiesceAssetHandlerReport(
				interestedAssetType(), bundle.getString("145.1003"));

		// Errors while enabling are only logged, so resume always returns the success report.
		enableAuditLoggers();
		JournalLogger.logInfo(1003, 145);
		return report;
	}

	@Override
	public AssetType interestedAssetType() {
		return AssetType.AUDIT_LOGGING;
	}

	private boolean requiredHandler = false;

	@Override
	public boolean isRequiredHandler() {
		return this.requiredHandler;
	}

	@Override
	public void setRequiredHandler(boolean requiredHandler) {
		this.requiredHandler = requiredHandler;
		
	}

}
