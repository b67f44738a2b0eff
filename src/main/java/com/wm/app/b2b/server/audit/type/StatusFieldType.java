package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

import java.sql.Types;

/**
 * Audit field of the status of a service, read from the "Status" entry of an audit event.
 */
public class StatusFieldType extends AuditFieldType {

    public StatusFieldType() {
        super("Status", Types.DECIMAL, true, 38);
    }
}
