package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

import java.sql.Types;

/**
 * Audit field of the name of a service, read from the "ServiceName" entry of an audit event.
 */
public class ServiceNameFieldType extends AuditFieldType {

    public ServiceNameFieldType() {
        super("ServiceName", Types.VARCHAR, true, 256);
    }
}
