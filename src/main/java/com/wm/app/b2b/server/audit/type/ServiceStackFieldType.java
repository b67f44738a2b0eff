package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

import java.sql.Types;

/**
 * Audit field of the stack of services that led to an error, read from the "ServiceStack" entry of an audit event.
 */
public class ServiceStackFieldType extends AuditFieldType {

    public ServiceStackFieldType() {
        super("ServiceStack", Types.VARCHAR, true, 4000);
    }
}
