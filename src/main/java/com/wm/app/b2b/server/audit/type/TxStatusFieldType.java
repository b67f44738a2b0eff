package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

import java.sql.Types;

/**
 * Audit field of the status of a guaranteed delivery transaction, read from the "Status" entry of an audit event.
 */
public class TxStatusFieldType extends AuditFieldType {

    public TxStatusFieldType() {
        super("Status", Types.DECIMAL, true, 38);
    }
}
