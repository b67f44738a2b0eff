/*
 * Writes and reads audit records of guaranteed delivery transactions under one logger name and
 * record type. writeLog builds a record of status, message and optional error message and
 * publishes it through an audit runtime; getLogEntries reads records back through the base class's
 * reader and turns coded values into names. The package-private constructor lets a subclass reuse
 * both paths with its own name and record type.
 */
package com.wm.app.b2b.server.audit;

import com.wm.app.audit.AuditException;
import com.wm.app.audit.IAuditRuntime;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

/**
 * Audits inbound guaranteed delivery transactions: their status, message and error message.
 */
public class GDInAuditLogger extends AbstractAuditLogger {

    /**
     * The record type that the public constructor writes into each entry.
     */
    static final String RECORD_TYPE = "com.wm.app.b2b.server.audit.type.TxInRecordType";

    private final String recordType;

    public GDInAuditLogger() throws AuditException {
        this("Guaranteed Delivery Inbound Logger", RECORD_TYPE);
    }

    /** A logger of the same entries under another name and record type. */
    GDInAuditLogger(String name, String recordType) throws AuditException {
        super(name);
        this.recordType = recordType;
    }

    @Override
    public IData[] getLogEntries(int count, boolean reverse, String startDate, String endDate) throws AuditException {
        IData[] entries = auditReader.readAuditEntries(count, reverse, startDate, endDate);
        // When the reader returns null, nothing is tidied and null is returned as is.
        if (entries != null) {
            for (IData entry : entries) {
                IDataCursor cursor = entry.getCursor();
                // Status is written as a number and read back as its TXSTATUS name; a number with
                // no name in the decode table stays as its text.
                AuditUtils.replaceValue(cursor, "Status", "TXSTATUS");
                // writeLog leaves ErrorMessage out when there is none, so entries read back get an
                // empty string in place of the missing key.
                AuditUtils.replaceNullValue(cursor, "ErrorMessage");
                cursor.destroy();
            }
        }
        return entries;
    }

    /**
     * Writes a transaction entry when the logger is enabled; a failure goes to the error log.
     */
    public void writeLog(int status, String msg, String emsg, boolean txin) {
        if (!isLoggerEnabled()) {
            return;
        }
        try {
            IAuditRuntime auditRt = null;
            InvokeState state = InvokeState.getCurrentState();
            if (state != null) {
                auditRt = state.getAuditRuntime();
            }
            // With no current invocation state, or a runtime with no open context, the manager's
            // runtime is used and a context is pushed before anything is published.
            if (auditRt == null || auditRt.getContextStack().length < 1) {
                auditRt = AuditLogManager.getAuditRuntime();
                auditRt.pushContext();
            }
            IData audit = IDataFactory.create();
            IDataCursor cursor = audit.getCursor();
            cursor.insertAfter("AuditRecordType", recordType);
            cursor.insertAfter("Status", status);
            cursor.insertAfter("Message", msg);
            if (emsg != null) {
                cursor.insertAfter("ErrorMessage", emsg);
            }
            cursor.destroy();
            auditRt.publishAudit(audit);
        } catch (Exception e) {
            Server.logError(e);
        }
    }
}
