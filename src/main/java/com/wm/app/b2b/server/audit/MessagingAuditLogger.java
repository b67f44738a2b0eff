package com.wm.app.b2b.server.audit;

import com.wm.app.audit.AuditException;
import com.wm.app.audit.IAuditRuntime;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.wmmessaging.MessagingEventConf;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.util.Vector;

/**
 * Logs audit records for Messaging 
 */
public class MessagingAuditLogger extends AbstractAuditLogger {

	/**
	 * Constructor - just call parent
	 * 
	 * @param loggerName the name of this logger
	 * @throws AuditException
	 */
	protected MessagingAuditLogger(String loggerName) throws AuditException {
		super(loggerName);
	}

	/**
	 * Creates the logger with the name "Messaging Logger".
	 */
	public MessagingAuditLogger() throws AuditException {
		this("Messaging Logger");
	}

	@Override
	public boolean isDestinationDatabase() throws AuditException {
		// This logger always reports that its destination is not a database.
		return false;
	}

	/**
	 * Messaging event logger implementation of the abstract method to retrieve the log entries.
	 * Loads the events between startDate and endDate. Returns upto maxLogLines.
	 * 
	 * @param maxLogLines no of logs to return
	 * @param direction indicates the order to return
	 * @param startDate indicates earliest date to return
	 * @param endDate indicates latest date to return
	 * @return array of audit logs
	 * @throws AuditException
	 */
	public IData[] getLogEntries(
		int maxLogLines,
		boolean direction,
		String startDate,
		String endDate)
		throws AuditException {

		return getLogEntries(maxLogLines, direction, startDate, endDate, null);
	}

	/**
	 * Overloaded public method that takes unique id as additional paramater.
	 * If unique id is passed, then only return the records with that unique id.
	 * 
	 * @param maxLogLines no of logs to return
	 * @param direction indicates the order to return
	 * @param startDate indicates earliest date to return
	 * @param endDate indicates latest date to return
	 * @param uuid unique key for the group of entries to return
	 * @return array of audit logs
	 * @throws AuditException
	 */
	public IData[] getLogEntries(
		int maxLogLines,
		boolean direction,
		String startDate,
		String endDate,
		String uuid)
		throws AuditException {

		IData[] entries =
			auditReader.readAuditEntries(
				maxLogLines,
				direction,
				startDate,
				endDate);

		// Filtering happens after the read, so the result can hold fewer than maxLogLines entries
		// even when more matching records exist.
		if (uuid != null && !uuid.isEmpty()) {
			// when uuid is provided, just return those events matching the
			// uuid
			Vector tempList = new Vector();
			for (IData entry : entries) {
				IDataCursor cursor = entry.getCursor();
				cursor.first("UUID");
				// Entries with no UUID field, or with a different value, are dropped; the
				// comparison is an exact, case-sensitive match.
				if (uuid.equals(cursor.getValue())) {
					tempList.add(entry);
				}
				cursor.destroy();
			}

			// convert back to the entries...
			entries = new IData[tempList.size()];
			tempList.copyInto(entries);
		}

		return entries;
	}

	/**
	 * Method to log the messaging audits events.
	 * @param level indicates the Audit Level
	 * @param mode indicates the operation
	 * @param msg message indicating the result of the operation
	 * @param uuid id that uniquely identifies a group of audits records
	 * @param alias identification of which Trigger alias is being used
	 * @param destination name of the destination
	 * @param messageID identification of messages
	 * @param trigger identification of the unique message trigger that generated this audit event.
	 */
	public void writeLog(
		int level,
		String mode,
		String msg,
		String uuid,
		String alias,
		String destination,
		String messageID,
		String trigger) {

		if(!isLoggerEnabled()){
			return;
		}

		MessagingEventConf conf = MessagingEventConf.getInstance();
		// Nothing is recorded when the configured level is lower than the level of this event.
		if (conf.getLogLevel() < level) {
			return;
		}

		IAuditRuntime auditRt = null;
		try {

			//get the InvokeState for the current thread and obtain the audit runtime
			InvokeState invokeState = InvokeState.getCurrentState();
			if (invokeState != null) {
				auditRt = invokeState.getAuditRuntime();
			}

			// if auditRt is null, go ahead and use the pushContext version
			if (auditRt == null || auditRt.getContextStack().length < 1) {
				auditRt = AuditLogManager.getAuditRuntime();
				auditRt.pushContext();
			}

			// Create audit object
			IData audit = IDataFactory.create();
			IDataCursor cursor = audit.getCursor();

			cursor.insertAfter(
				"AuditRecordType",
				"com.wm.app.b2b.server.audit.type.MessagingRecordType");

			if (mode != null) {
				cursor.insertAfter("MODE", mode);
			}

			if (msg != null) {
				cursor.insertAfter("MESSAGE", msg);
			}

			if (uuid != null) {
				cursor.insertAfter("UUID", uuid);
			}

			if (alias != null) {
				cursor.insertAfter("ALIAS", alias);
			}

			// the length of destination should be limited to 100 characters
			if (destination != null) {
				// Only the last 100 characters are kept; for example, a 130-character name keeps
				// characters 30 through 129.
				if (destination.length() > 100) {
					// if length is greater than 100 characters, then pick the end substing
					destination =
						destination.substring(
							destination.length() - 100);
				}
				cursor.insertAfter("DESTINATION", destination);
			}

			if (messageID != null) {
				cursor.insertAfter("MESSAGEID", messageID);
			}

			// the length of trigger should be limited to 100 characters
			if (trigger != null) {
				// As with DESTINATION, the tail is kept, so a 150-character trigger is stored from
				// index 50 on.
				if (trigger.length() > 100) {
					// if length is greater than 100 characters, then pick the end substing
					trigger = trigger.substring(trigger.length() - 100);
				}
				cursor.insertAfter("TRIGGER", trigger);
			}

			cursor.destroy();

			//save the message
			auditRt.publishAudit(audit);

		} catch (Exception e) {
			// Failures are logged and never thrown, so messaging goes on even when auditing fails.
			Server.logError(e);
		}

	}
}
