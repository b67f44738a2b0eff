package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

import java.sql.Types;

/**
 * Audit field of whether a service can be resubmitted, read from the "Resubmittable" entry of an audit event.
 */
public class ResubmittableFieldType extends AuditFieldType {

    public ResubmittableFieldType() {
        super("Resubmittable", Types.DECIMAL, true, 38);
    }
}
