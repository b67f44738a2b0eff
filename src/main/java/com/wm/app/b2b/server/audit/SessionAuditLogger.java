package com.wm.app.b2b.server.audit;

import com.zallador.is.oauth.OAuthUtil;
import com.wm.app.audit.AuditException;
import com.wm.app.audit.IAuditRuntime;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.SessionUtil;

/**
 * <p><b>This class is for IS internal use only</b></p>
 */
public class SessionAuditLogger extends AbstractAuditLogger {

    public SessionAuditLogger () throws AuditException {
	super ("Session Logger");
    }

    /**
     * Read session records from the audit store
     */
    @Override
    public IData[] getLogEntries (int count, boolean reverse, String startDate, String endDate) throws AuditException {

	IData[] entries;
	entries = auditReader.readAuditEntries(count, reverse, startDate, endDate);
	for (IData entry : entries) {
	    IDataCursor cursor = entry.getCursor();
	    AuditUtils.replaceValue(cursor, "SessionState", "STATUS");
	    AuditUtils.replaceNullValue(cursor, "ParentContextID");
	    cursor.destroy();
	}
	return entries;
    }

    /**
     * Write a session entry to the audit log.
     *
     * @param status
     *            of session
     * @param ssnid
     *            ID of session
     * @param user
     *            the session was for
     * @param name
     *            of session
     * @param rpcs
     *            number of rpcs that occurred during the session
     * @param age
     *            of session at logging time
     */
    public void writeLog(int status, String ssnid, String user, String name, int rpcs, long age) {
	IAuditRuntime auditRt = null;
		/**
		 * Log session audit info if flag is enabled.
		 *   This allows easy way to turn session auditing on/off
		 */
		if (!isLoggerEnabled())
			return;
	try {

        InvokeState state = InvokeState.getCurrentState();
        if (state != null)
            auditRt = state.getAuditRuntime();

        if (auditRt == null || auditRt.getContextStack().length < 1) {
            auditRt = AuditLogManager.getAuditRuntime();
            auditRt.pushContext();
           
        }
		IData audit = IDataFactory.create();
		IDataCursor cursor = audit.getCursor();
		cursor.insertAfter("AuditRecordType", "com.wm.app.b2b.server.audit.type.SessionRecordType");
		if (SessionUtil.getSessionMaskingProperty() == 1) {
			cursor.insertAfter("SessionID", SessionUtil.getMaskedSessionID(ssnid));
		} else {
        cursor.insertAfter("SessionID", ssnid);
        }
        cursor.insertAfter("SessionState", status);
		if(user != null) {
		    cursor.insertAfter("UserID",user);
		}
		if (name != null) {
		cursor.insertAfter("SessionName", name);
		}
		cursor.insertAfter("Rpcs", rpcs);
		cursor.insertAfter("Age", age);
		cursor.insertAfter("ClientApplication", OAuthUtil.getCurrentClientId());
		cursor.destroy();
                auditRt.publishAudit(audit);
	} catch (Exception e) {
	    Server.logError(e);
	}
    }
}
