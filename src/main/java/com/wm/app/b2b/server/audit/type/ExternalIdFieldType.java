package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

import java.sql.Types;

/**
 * Audit field of the external id associated with a service context, read from the "ExternalID" entry of an audit event.
 */
public class ExternalIdFieldType extends AuditFieldType {

    public ExternalIdFieldType() {
        super("ExternalID", Types.VARCHAR, true, 128);
    }
}
