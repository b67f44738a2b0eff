package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

import java.sql.Types;

/**
 * Audit field of the age of a session in milliseconds, read from the "Age" entry of an audit event.
 */
public class AgeFieldType extends AuditFieldType {

    public AgeFieldType() {
        super("Age", Types.DECIMAL, true, 38);
    }
}
