package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

import java.sql.Types;

/**
 * Audit field of the process step context of a service activity entry, read from the "ProcessStepContext" entry of an audit event.
 */
public class ProcessStepContextFieldType extends AuditFieldType {

    public ProcessStepContextFieldType() {
        super("ProcessStepContext", Types.VARCHAR, true, 36);
    }
}
