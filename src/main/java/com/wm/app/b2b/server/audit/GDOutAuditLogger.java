package com.wm.app.b2b.server.audit;

import com.wm.app.audit.AuditException;

/**
 * Audits outbound guaranteed delivery transactions: their status, message and error message.
 */
public class GDOutAuditLogger extends GDInAuditLogger {

    static final String RECORD_TYPE = "com.wm.app.b2b.server.audit.type.TxOutRecordType";

    public GDOutAuditLogger() throws AuditException {
        super("Guaranteed Delivery Outbound Logger", RECORD_TYPE);
    }
}
