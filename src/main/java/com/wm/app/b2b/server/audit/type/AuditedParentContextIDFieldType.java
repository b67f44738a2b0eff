package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

import java.sql.Types;

/**
 * Audit field of the context id of the nearest audited parent service, read from the "AuditedParentID" entry of an audit event.
 */
public class AuditedParentContextIDFieldType extends AuditFieldType {

    public AuditedParentContextIDFieldType() {
        super("AuditedParentID", Types.VARCHAR, true, 36);
    }
}
