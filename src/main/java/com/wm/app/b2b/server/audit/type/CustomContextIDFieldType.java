package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

import java.sql.Types;

/**
 * Audit field of the custom context id of a service, read from the "CustomContextID" entry of an audit event.
 */
public class CustomContextIDFieldType extends AuditFieldType {

    public CustomContextIDFieldType() {
        super("CustomContextID", Types.VARCHAR, true, 128);
    }
}
